package com.talvidor.crmv.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.MainActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.fragment_main_work)
public class MainFragmentH extends Fragment implements RadioGroup.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the @ContentView annotation through xUtils injection, not from the
        // inflater directly.
        View view=x.view().inject(this,inflater,container);
        // The work page is added under the tag "work", and onCheckedChanged looks it up by that
        // tag, so the two strings must match.
        if (getChildFragmentManager().findFragmentByTag("work") == null) {
            WorkFragment f=new WorkFragment();
            FragmentTransaction tr=getChildFragmentManager().beginTransaction();
            tr.add(R.id.fragment,f,"work");
            tr.commit();
        }

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.fragment_main_radio);
        radioGroup.setOnCheckedChangeListener(this);
        return view;
    }

    // refresh the unread count whenever this page becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).refreshUnreadNum();
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Fragment work = getChildFragmentManager().findFragmentByTag("work");
        Fragment chart = getChildFragmentManager().findFragmentByTag("chart");
        FragmentTransaction transcation = getChildFragmentManager().beginTransaction();
        switch (checkedId) {
            case R.id.fragment_main_work:
                transcation.show(work);
                if (chart != null) {
                    transcation.hide(chart);
                }
                break;
            case R.id.fragment_main_chart:
                if (work != null) {
                    transcation.hide(work);
                }

                if (chart == null) {
                    // The chart page is created only the first time it is chosen. After that it is
                    // only shown or hidden, so its state survives switching tabs.
                    transcation.add(R.id.fragment, new ChartFragment(), "chart");
                } else {
                    transcation.show(chart);
                }
                break;
        }
        transcation.commit();
    }

}
