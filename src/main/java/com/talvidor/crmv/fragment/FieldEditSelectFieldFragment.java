/*
 * A fragment that shows a searchable list of options and hands the tapped option's value back to
 * its host activity. onCreateView wires the list's tap handler and the search box, and
 * setOptionModelAry supplies the full option list. Each change to the query filters that list by
 * its display text and rebuilds the adapter. currentModelAry tracks whichever list is on screen,
 * so a tap position maps to the right option even while filtered. A tap returns the value under
 * "fieldValue" with RESULT_OK and finishes the activity.
 */
package com.talvidor.crmv.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import com.talvidor.crmv.R;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldEditSelectFieldFragment extends Fragment {
    private ListView listView;
    private SearchView searchView;
    /**
     * Full, unfiltered option list. Every search filters this list and never the one currently
     * shown.
     */
    private List<SelectionModel> optionModelAry = new ArrayList<SelectionModel>();
    /**
     * List behind the adapter on screen. Tap positions index into it, so it must change together
     * with the adapter.
     */
    private List<SelectionModel> currentModelAry = new ArrayList<SelectionModel>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_field_edit_select_field, null);
        listView = (ListView) view.findViewById(R.id.listView);
        configureListView();
        searchView = (SearchView) view.findViewById(R.id.searchView);
        configureSearchView();
        return view;
    }


    private void configureListView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null current list, which refreshListView stores when given null, makes every
                // tap do nothing.
                if (currentModelAry == null || currentModelAry.size() <= position) {
                    return;
                }
                SelectionModel selectionModel = currentModelAry.get(position);
                Intent intent = new Intent();
                intent.putExtra("fieldValue", selectionModel.getValue());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        // optionModelAry may still be empty here if setOptionModelAry is called later. In that
        // case refreshListView shows an empty list.
        refreshListView(optionModelAry);
    }

    private void refreshListView(List<SelectionModel> modelAry) {
        // Recorded before the null check, so taps always resolve against the latest list. A null
        // list leaves the current adapter in place.
        currentModelAry = modelAry;
        if (modelAry == null || listView == null) {
            return;
        }
        // Each row is a one-key map, and SimpleAdapter binds its "text" value to R.id.textView.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (SelectionModel model : modelAry) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("text", model.getText());
            list.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.layout_field_edit_select_field_list_item, new String[]{"text"}, new int[]{R.id.textView});
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void configureSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, which hides the keyboard. Filtering has already
                // happened on each text change, and returning true marks the submit as handled.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                List<SelectionModel> modelAry = keySearchOptionModelAry(newText);
                refreshListView(modelAry);
                // Returning false lets the SearchView carry out its default action as well.
                return false;
            }
        });
    }

    /**
     * This may run before onCreateView. In that case listView is still null, so refreshListView
     * only records the list, and configureListView renders it later.
     */
    public void setOptionModelAry(List<SelectionModel> optionModelAry) {
        this.optionModelAry = optionModelAry;
        refreshListView(this.optionModelAry);
    }

    /**
     * An empty key returns the full list itself. Otherwise each option whose text contains the key
     * is kept, case-sensitively, and options with empty text are skipped. For example, key "ab"
     * over texts "Abc", "cab" and "" keeps only "cab".
     */
    private List<SelectionModel> keySearchOptionModelAry(String key) {
        if (ValueUtil.isEmpty(key)) {
            return optionModelAry;
        }
        List<SelectionModel> list = new ArrayList<SelectionModel>();
        for (SelectionModel model : optionModelAry) {
            if (ValueUtil.isEmpty(model.getText())) {
                continue;
            }
            if (model.getText().contains(key)) {
                list.add(model);
            }
        }
        return list;
    }
}
