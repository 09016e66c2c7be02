/*
 * Shows a screen titled with the autograph string; its only handled button press, back, closes it.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.view.View;

import com.talvidor.crmv.R;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_autograph)
public class AutographActivity extends BaseActivity {




    @Override
    public boolean haActionBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(getString(R.string.autograph));
    }


    /**
     * The OK button falls through with no effect; only the back button finishes the activity.
     */
    public void onButtonClick(View v) {
        if (v.getId() != R.id.okbtn && v.getId() == R.id.backbtn) {
            finish();
        }
    }

}
