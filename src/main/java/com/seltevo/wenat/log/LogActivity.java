/*
 * Shows either the application log or the VPN log in the R.id.log_frag container and lets the user
 * email the one on screen. The boolean flag and the toolbar text change together on each click.
 * The send button later reads that text back to choose which content provider's URI to attach.
 * Sending is only offered when some ACTION_SEND text/plain handler looks like an email app;
 * otherwise a toast is shown.
 */
package com.seltevo.wenat.log;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.wenat.R;

import java.util.List;

public class LogActivity extends FragmentActivity {
    private LinearLayout mFb_Llcommit;
    /**
     * Clickable toolbar text that also labels the log on screen; the send handler compares its
     * text with the same two literal strings, so they must stay identical in both places.
     */
    private TextView mTV_VPN;
    /**
     * True while LogFragment is in the container, which matches what initFragment sets up, so the
     * first click switches to the VPN log.
     */
    private boolean flag = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.log_activity);
       mTV_VPN = findViewById(R.id.mTab_toolbar);
       mFb_Llcommit = findViewById(R.id.sendlog);
       initFragment();
       // Toggle between the VPN log and the application log
       mTV_VPN.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                   // Each branch swaps the fragment, relabels the toolbar and flips flag, so one
                   // click moves both states to the other log.
                   if(flag){
                       FragmentManager supportFragmentManager = getSupportFragmentManager();
                       FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                       mTV_VPN.setText("VPN日志");
                       transaction.replace(R.id.log_frag,new LogvpnFragment());
                       transaction.commit();
                       flag = false;
                   }else {
                       FragmentManager supportFragmentManager = getSupportFragmentManager();
                       FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                       mTV_VPN.setText("应用日志");
                       transaction.replace(R.id.log_frag,new LogFragment());
                       transaction.commit();
                       flag = true;
                   }
           }
       });
       mFb_Llcommit.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Log.e("fff", "send log to email begain");
               // Becomes true only if some ACTION_SEND text/plain handler's package or activity
               // name contains emailApp, compared in lower case.
               boolean isEmailIntentProbablyOK = false;
               Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
               emailIntent.setType("text/plain");
               String emailApp="com.android.email";

               // Look for an installed email app among the send handlers
               List<ResolveInfo> resolveinfoList = getPackageManager().queryIntentActivities(emailIntent, 0);
               // An empty handler list leaves isEmailIntentProbablyOK false and falls through to
               // the toast at the end.
               if (!resolveinfoList.isEmpty()) {
                   for (ResolveInfo info : resolveinfoList) {
                       Log.e("fff", "name____" + info.activityInfo.packageName);
                       if (info.activityInfo.packageName.toLowerCase().contains(emailApp)
                               || info.activityInfo.name.toLowerCase().contains(emailApp)) {
                           isEmailIntentProbablyOK = true;
                           continue;
                       }
                   }
               }

               if (isEmailIntentProbablyOK) {
                   // The label decides the attachment: "应用日志" attaches LogContentProvider's URI
                   // and "VPN日志" attaches LogvpnContentProvider's URI. Any other label text ends
                   // in the toast.
                   if (mTV_VPN.getText().toString().equals("应用日志")) {
                       emailIntent.putExtra(Intent.EXTRA_SUBJECT, "log");
                       emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"log@mail.example"});
                       // The log goes out as a content URI in EXTRA_STREAM. The chooser lists
                       // every ACTION_SEND text/plain handler, not only the email app matched
                       // above.
                       emailIntent.putExtra(Intent.EXTRA_STREAM, LogContentProvider.createContentUri());
                       startActivity(Intent.createChooser(emailIntent, "send"));
                   } else if (mTV_VPN.getText().toString().equals("VPN日志")){
                       emailIntent.putExtra(Intent.EXTRA_SUBJECT, "log");
                       emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"log@mail.example"});
                       emailIntent.putExtra(Intent.EXTRA_STREAM, LogvpnContentProvider.createContentUri());
                       startActivity(Intent.createChooser(emailIntent, "send"));
                   }else {
                       Toast.makeText(LogActivity.this, "please install email apk", Toast.LENGTH_SHORT).show();
                   }


               }else{
                   Toast.makeText(LogActivity.this, "please install email apk", Toast.LENGTH_SHORT).show();
               }
           }
       });
    }
    /**
     * Uses replace rather than add, so whatever fragment sits in R.id.log_frag when onCreate runs
     * becomes LogFragment, in step with flag starting as true.
     */
    private void initFragment(){
        FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.log_frag,new LogFragment());
        transaction.commit();

    }

}
