package com.seltevo.wenat.log;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltevo.wenat.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Shows the app log, files/netkeeper.log; a missing file shows an empty text.
 */
public class LogFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_log, container, false);
        ((TextView) rootview.findViewById(R.id.log_text)).setText(readLog());
        return rootview;
    }

    /**
     * The log file shown, in the app's files dir.
     */
    protected String getLogFileName() {
        return "netkeeper.log";
    }

    private String readLog() {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(getActivity().openFileInput(getLogFileName()), "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            // No log yet: nothing to show.
        }
        return text.toString();
    }
}
