package com.seltevo.wenat.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.seltevo.wenat.R;
import com.seltevo.wenat.fragments.HelpWebFragment;

/**
 * Shows the help page for the code in EXTRA_HELPCODE (no code: the general help page).
 */
public class HelpActivity extends FragmentActivity {
    public static final String EXTRA_HELPCODE = "EXTRA_HELPCODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.help_frag, HelpWebFragment.newInstance(getIntent().getStringExtra(EXTRA_HELPCODE), null))
                    .commit();
        }
    }
}
