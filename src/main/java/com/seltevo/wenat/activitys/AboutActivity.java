/*
 * About screen that shows the app name, icon and version and lets the user check for an update,
 * then download and install it. The check takes one of two paths depending on
 * Config.vpn_portal_flag: the portal client's checkVersionUpdate, or VpnCheckVersionAsyncTask,
 * which fetches JSON from the server address stored in the "vpnpro" preferences. Every outcome,
 * including busy states and download failures, is reported as UPDATE_VERSION with an errcode
 * through callback. callback posts to myHandler only while versionChecking is non-zero, and
 * myHandler shows an upgrade dialog or a toast. versionChecking is 0 when idle, 1 while checking
 * and 2 while downloading; it blocks repeated taps and lets back navigation discard late results.
 */
package com.seltevo.wenat.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.wenat.Config;
import com.seltevo.wenat.PortalAndroidClient;
import com.seltevo.wenat.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutActivity extends Activity implements View.OnClickListener {
    protected static final String TAG = "NK_AboutActivity";
    private final Logger logger = LoggerFactory.getLogger(TabActivity.class);
    private LinearLayout mAb_back;
    private RelativeLayout rl_update;
    PortalAndroidClient client;
    VpnCheckVersionAsyncTask vpnCheckVersionAsyncTask;
    AlertDialog version_progressDialog;
    /**
     * Starts as "", is reset to null in onResume and is filled by either check path. A null value
     * makes the dialog show generic text.
     */
    String new_version = "";
    int versionChecking = 0;
    /**
     * Filled by VpnCheckVersionAsyncTask only, and used as the download URL on the non-portal
     * path.
     */
    String vpn_downurl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        addListener();
        client = PortalAndroidClient.getInstance();
        // Starts idle, so the first tap on rl_update begins a real check.
        versionChecking = 0;
    }

    private void initViews() {
        TextView tv_version = findViewById(R.id.tv_version);
        TextView appName = findViewById(R.id.appName);
        ImageView appIcon = findViewById(R.id.appIcon);
        if (Config.WENET_SWITCH) {
            appName.setText(R.string.WeNet);
            appIcon.setImageResource(R.mipmap.logo_wenet);
        }
        tv_version.setText(Config.version);
        rl_update = findViewById(R.id.rl_update);
        mAb_back = findViewById(R.id.mAb_Llback);
    }

    private void addListener() {
        rl_update.setOnClickListener(this);
        mAb_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mAb_Llback:
                onBackPressed();
                break;
            case R.id.rl_update:
                CheckVersion();
                break;
        }
    }


    /**
     * Moves to the downloading state (2) and queues the APK through DownloadManager into the
     * public Downloads folder. For example, version "2.1" with WENET_SWITCH set gives
     * Downloads/WeNet-update-2.1.apk. Installation starts from the completion broadcast, not from
     * this method.
     */
    public void downloadAndInstallUpdateApk(Context ctx, final String path, final String version) {
        versionChecking = 2;
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final String dest;

        if (Config.WENET_SWITCH) {
            dest = directory + File.separator + "WeNet-update-" + version + ".apk";
        } else {
            dest = directory + File.separator + "NetKeeper-update-" + version + ".apk";
        }
        Log.e(TAG, "Downloading to {" + dest + "}");

        // If the folder is missing and cannot be created, errcode 11 is reported. Because
        // versionChecking is already 2, callback forwards it and the handler resets the state.
        if ((!directory.exists()) && !directory.mkdirs()) {
            Log.e(TAG, "无法创建目录");
            callback.call(PortalAndroidClient.LoginResult.UPDATE_VERSION, 11, null);
            return;
        }
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
        request.setTitle("正在下载更新");
        if (Config.WENET_SWITCH) {
            request.setDescription("WeNet正在下载更新文件.");
        } else {
            request.setDescription("NetKeeper正在下载更新文件.");
        }
        request.setDestinationUri(Uri.parse("file://" + dest));
        final DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns an id that the receiver compares against, because
        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download on the device.
        final long downloadId = downloadManager.enqueue(request);
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == myDwonloadID) {
                    Uri downloadedUri = downloadManager.getUriForDownloadedFile(downloadId);
                    // Install only proceeds when DownloadManager returns a URI and
                    // TabActivity.hasSameSignature accepts the file at dest. Otherwise errcode 13
                    // is reported, and the handler resets the state to 0.
                    if (downloadedUri != null && TabActivity.hasSameSignature(ctx, dest)) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Resets to idle before launching the installer, so a later tap starts a
                        // fresh check.
                        versionChecking = 0;
                        Log.e(TAG, "Downloaded: " + downloadedUri.toString());
                        install.setDataAndType(downloadedUri,
                                "application/vnd.android.package-archive");
                        context.startActivity(install);
                    } else {
                        callback.call(PortalAndroidClient.LoginResult.UPDATE_VERSION, 13, null);
                    }

                    // Unregisters only on the matching id, so completions of other downloads leave
                    // the receiver in place.
                    ctx.unregisterReceiver(this);
                }
            }
        };
        // Registered on the context passed in, which is the application context from the dialog's
        // OK button, so the receiver can still fire after this activity is gone.
        ctx.registerReceiver(onComplete, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Drops results while versionChecking is 0, for example after back was pressed or the dialog
     * was dismissed, so a late check result does not open a dialog or toast.
     */
    public PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
        @Override
        public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {
            logger.error("callback versionChecking__" + versionChecking);
            if( versionChecking != 0 ) {
                Message message = new Message();
                message.what = result.ordinal();
                Bundle bundle = new Bundle();
                bundle.putInt("errcode", errcode);
                bundle.putString("description", description);
                message.setData(bundle);
                myHandler.sendMessage(message);
            }
        }

    };
    /**
     * Created on the main thread together with the activity, so dialogs and toasts here run on the
     * UI thread.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PortalAndroidClient.LoginResult logResult = PortalAndroidClient.LoginResult.values()[msg.what];
            int errorCode = msg.getData().getInt("errcode");
            switch (logResult) {
                case UPDATE_VERSION:
                    // On the portal path the version is read from the client for both "update
                    // available" (0) and "up to date" (1130). The async path has already set
                    // new_version in doInBackground.
                    if (Config.vpn_portal_flag) {
                        if (errorCode == 0 || errorCode == 1130) {
                            new_version = client.getNewVersion();
                        }
                    }

                    // errcode 0 means a newer version is available. The download URL comes from
                    // the client or from vpn_downurl, depending on the path.
                    if (errorCode == 0) {
                        final String downpath;
                        if (Config.vpn_portal_flag) {
                            downpath = client.getAppDownUrl();
                        } else {
                            downpath = vpn_downurl;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);

                        LayoutInflater inflater = getLayoutInflater();
                        View view = inflater.inflate(R.layout.checkversion, null);

                        TextView message = view.findViewById(R.id.failure_title3);
                        TextView cancleText = view.findViewById(R.id.tv_cancle);
                        TextView okText = view.findViewById(R.id.help);
                        LinearLayout cancle = view.findViewById(R.id.failure_item2);
                        LinearLayout ok = view.findViewById(R.id.failure_item3);
                        if (new_version != null) {
                            message.setText("是否升级到版本" + new_version);
                        } else {
                            message.setText("检测到新版本，是否升级");
                        }
                        message.setTextSize(16);
                        cancleText.setText("以后在说");
                        okText.setText("马上更新");
                        // "Later" clears the known version and returns to idle, so the next tap
                        // queries again.
                        cancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new_version = null;
                                versionChecking = 0;
                                version_progressDialog.cancel();
                            }
                        });

                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                version_progressDialog.cancel();
                                downloadAndInstallUpdateApk(getApplicationContext(), downpath, new_version);
                            }
                        });
                        builder.setView(view);
                        // The dialog cannot be dismissed by back or an outside tap, so the state
                        // always leaves this point through one of the two buttons.
                        builder.setCancelable(false);
                        version_progressDialog = builder.create();//获取dialog
                        version_progressDialog.show();
                    } else {
                        // 12 and 14 come from CheckVersion while a check or download is in
                        // progress. They leave versionChecking unchanged so the result of the
                        // running work still gets through.
                        if (errorCode == 12) {
                            Toast.makeText(getApplicationContext(), "正在检查新版本", Toast.LENGTH_LONG).show();
                        } else if (errorCode == 14) {
                            Toast.makeText(getApplicationContext(), "正在下载新版本", Toast.LENGTH_SHORT).show();
                        } else {
                            // Every other code ends the attempt. 1130 means up to date, 11 means
                            // the folder could not be created, 13 means a download, signature or
                            // execute failure, and anything else, such as the 1098 default from
                            // the async task, means the check failed.
                            versionChecking = 0;
                            if (errorCode == 1130) {
                                Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
                            } else if (errorCode == 11) {
                                Toast.makeText(getApplicationContext(), "无法下载，请在网页下载更新", Toast.LENGTH_SHORT).show();
                            } else if (errorCode == 13) {
                                Toast.makeText(getApplicationContext(), "版本下载失败", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(getApplicationContext(), "检查新版本失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                default:

                    break;

            }
        }
    };


    protected void CheckVersion() {
        logger.error("CheckVersion,new_version is " + new_version);
        // A tap while busy only reports the current state: 12 while checking, 14 while
        // downloading.
        if (versionChecking == 1) {
            callback.call(PortalAndroidClient.LoginResult.UPDATE_VERSION, 12, null);
        } else if (versionChecking == 2) {
            callback.call(PortalAndroidClient.LoginResult.UPDATE_VERSION, 14, null);
        } else {
            versionChecking = 1;
            // If an earlier check in this visit found a version equal to Config.version, the
            // result 1130 is reported locally without a network request.
            if (new_version != null && new_version.equals(Config.version)) {
                callback.call(PortalAndroidClient.LoginResult.UPDATE_VERSION, 1130, null);
            } else {
                if (Config.vpn_portal_flag) {
                    client.checkVersionUpdate(callback);
                } else {
                    try {
                        // Starts a new task only when no earlier one is still running.
                        if (vpnCheckVersionAsyncTask != null
                                && vpnCheckVersionAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                            logger.error("vpnCheckVersionAsyncTask is running");
                        } else {
                            logger.error("call vpnCheckVersionAsyncTask.execute");
                            vpnCheckVersionAsyncTask = new VpnCheckVersionAsyncTask();
                            vpnCheckVersionAsyncTask.execute();
                        }
                    } catch (Exception ee) {
                        // A failure to start the task is reported as errcode 13, which also resets
                        // the state.
                        callback.call(PortalAndroidClient.LoginResult.UPDATE_VERSION, 13, null);
                    }
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forgets the last known version each time the screen is shown, so the next check queries
        // again.
        new_version = null;
    }


    @Override
    public void onBackPressed() {
        logger.error("onBackPressed cancle versionChecking__" + versionChecking);
        // Returning to idle makes callback drop any result that arrives after leaving the screen.
        versionChecking = 0;
        super.onBackPressed();
    }

    /**
     * Non-portal version check. It runs the HTTP request in the background and delivers its
     * errcode through callback from onPostExecute.
     */
    private class VpnCheckVersionAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public VpnCheckVersionAsyncTask() {
        }

        protected Integer doInBackground(Object... params) {
            // 1098 is kept on any HTTP, parse or network failure, which leads to the generic
            // failure toast.
            int ret = 1098;

            SharedPreferences sp = getSharedPreferences("vpnpro",
                    Context.MODE_PRIVATE);
            String versionIp = sp.getString("VersionIP", null);
            String url = "http://" + versionIp + ":"
                    + Config.vpnServerPort + "/checkupdate/android/" + Config.version;
            logger.error("VpnCheckVersionAsyncTask url: " + url);
            OkHttpClient okHttpClient = new OkHttpClient();
            // Connect and read each time out after 10 seconds, and the failure is caught below
            // with ret left at 1098.
            okHttpClient = okHttpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            //get请求, 传参在path
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response resp;
            try {
                resp = okHttpClient.newCall(request).execute();
                if (resp.isSuccessful()) {
                    logger.error("get success response is : " + resp);
                    try {
                        String json = resp.body().string();
                        logger.error("json is : " + json);
                        JSONObject json_obj = new JSONObject(json);
                        String app_json;

                        // The "app" value is read as a string and parsed again. It must hold
                        // "version" and "up_to_date", plus "download_url" when an update exists.
                        app_json = json_obj.getString("app");
                        logger.error("app_json is : " + app_json);
                        JSONObject app_jsonobject = new JSONObject(app_json);
                        // new_version is set on the background thread before up_to_date is
                        // checked, so it is updated even when no update is available.
                        new_version = app_jsonobject.getString("version");
                        // false gives 0 and records the download URL. true gives 1130.
                        if (app_jsonobject.getBoolean("up_to_date") == false) {
                            ret = 0;
                            vpn_downurl = app_jsonobject.getString("download_url");
                            logger.error("vpn_downurl is : " + vpn_downurl);
                        } else {
                            ret = 1130;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logger.error("VpnCheckVersionAsyncTask failed, JSONException: " + e.getMessage());
                    }
                } else {
                    logger.error("VpnCheckVersionAsyncTask failed, response is not sucess: " + resp);
                    // On a non-success status the response is closed and ret stays 1098.
                    resp.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("VpnCheckVersionAsyncTask failed, SocketTimeoutException: " + e.getMessage());

            }

            return ret;
        }

        /**
         * Runs on the UI thread and passes the code through callback, which drops it if the user
         * has already left the screen.
         */
        protected void onPostExecute(Integer result) {
            callback.call(PortalAndroidClient.LoginResult.UPDATE_VERSION, result, null);
        }

    }
}
