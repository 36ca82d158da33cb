/*
 * Builds the settings tab: it inflates fragment_set and makes four rows open the school choice,
 * help, log and about screens. Each row uses a plain explicit Intent with no extras. openOnClick
 * holds the one listener pattern that every row shares, so adding a row needs a view id in the
 * layout plus one call in onCreateView.
 */
package com.seltevo.wenat.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltevo.wenat.R;
import com.seltevo.wenat.activitys.AboutActivity;
import com.seltevo.wenat.activitys.HelpActivity;
import com.seltevo.wenat.activitys.HintActivity;
import com.seltevo.wenat.log.LogActivity;

//设置tab
public class SetFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Puts both strings in the fragment's arguments bundle rather than in fields, because the
     * framework keeps that bundle when it recreates the fragment.
     */
    public static SetFragment newInstance(String param1, String param2) {
        SetFragment fragment = new SetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_set, container, false);
        openOnClick(rootview, R.id.set_school, HintActivity.class);
        // No EXTRA_HELPCODE: the general help page.
        openOnClick(rootview, R.id.set_help, HelpActivity.class);
        openOnClick(rootview, R.id.set_log, LogActivity.class);
        openOnClick(rootview, R.id.set_about, AboutActivity.class);
        return rootview;
    }

    /**
     * Makes the row with the given id open the given activity.
     */
    private void openOnClick(View rootview, int rowId, final Class<?> activity) {
        // findViewById returns null when fragment_set has no view with rowId, so every id passed
        // here must exist in that layout or this line throws.
        rootview.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), activity));
            }
        });
    }
}
