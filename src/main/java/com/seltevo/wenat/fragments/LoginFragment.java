/*
 * Runs the login page and sends the entered credentials down one of two paths chosen by
 * Config.vpn_portal_flag. When the flag is false, it fills the shared VpnProfile, asks Android for
 * VPN permission, starts CharonVpnService, and follows progress through stateChanged callbacks
 * from the activity's VpnStateService. When it is true, it hands the credentials to the
 * PortalAndroidClient singleton, whose callback posts a Message to myHandler. Both paths end in
 * connectSuccess, which swaps in BroadbandFragment and saves the credentials, or in
 * connectFailure, which maps the error and shows a dialog. The host activity must be a
 * TabActivity, because each path casts getActivity() to it.
 */
package com.seltevo.wenat.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.wenat.Config;
import com.seltevo.wenat.ErrorText;
import com.seltevo.wenat.MyApplication;
import com.seltevo.wenat.PortalAndroidClient;
import com.seltevo.wenat.R;
import com.seltevo.wenat.SAXErrorText;
import com.seltevo.wenat.SAXHuBeiErr;
import com.seltevo.wenat.TabService;
import com.seltevo.wenat.activitys.HelpActivity;
import com.seltevo.wenat.activitys.TabActivity;
import com.seltevo.wenat.log.LogActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.vpnwork.VpnController;
import org.strongswan.android.vpnwork.VpnMananger;
import org.strongswan.android.vpnwork.VpnModel.Errorbean;
import org.xml.sax.SAXException;


public class LoginFragment extends Fragment implements VpnStateService.VpnStateListener {


    /**
     * Passed as the first argument to client.connect in portal mode; PortalAndroidClient decides
     * its unit.
     */
    final int connect_timeout = 10;
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /** code to post/handler the result of preparing the VPN service */
    private static final int PREPARE_VPN_SERVICE = 0;
    private final Logger logger = LoggerFactory.getLogger(LoginFragment.class);
    /**
     * Kept as a field so the dialog's own button listeners can cancel it; each connectFailure call
     * replaces it with a new dialog.
     */
    AlertDialog alertDialog_loginfailuer;
    String mParam1;
    String mParam2;
    EditText et_username;
    EditText et_password;
    Button bt_login;
    TextView tv_UserChoose;
    PortalAndroidClient client = PortalAndroidClient.getInstance();
    /**
     * vpnController is installed into vpnMananger by setVpnload before loading() runs;
     * connectFailure also uses vpnMananger to turn an error ordinal into a code and message.
     */
    VpnMananger vpnMananger = new VpnMananger();
    VpnController vpnController = new VpnController();
    /**
     * Built in onCreateView and shown only in onActivityResult once VPN permission is granted;
     * success, failure and denial cancel it. The null checks cover calls made before the view
     * exists.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared profile: connect writes credentials, gateway and name here, and onActivityResult
     * copies them into the extras that start CharonVpnService.
     */
    VpnProfile mVpnProfile = VpnProfile.getinstance();


    public LoginFragment() {

    }

    /**
     * VpnStateService invokes this after connect registers the listener, and connect also calls it
     * once directly. CONNECTED unregisters, then succeeds; CONNECTING with an error unregisters,
     * reports failure, then disconnects. Any other state leaves the listener registered so a later
     * change is still seen. Unregistering first means this page receives no further updates once
     * an outcome is handled.
     */
    @Override
    public void stateChanged() {
        TabActivity tabActivity = (TabActivity) getActivity();
        if(tabActivity == null){
            logger.error("stateChanged, tabActivity is null ");
            return;
        }

        if(tabActivity.mService ==null){
            logger.error("stateChanged, mService is null ");
            return;
        }

        VpnStateService.State state = tabActivity.mService.getState();
        VpnStateService.ErrorState error = tabActivity.mService.getErrorState();
        logger.error("stateChanged, state is " + state.name() + " error is " + error);


        int sdkversion = getAndroidOSVersion();

        logger.error("sdkversion is -->"+sdkversion);

        // tabIntent stays null below LOLLIPOP and is only used under the same version check.
        Intent tabIntent = null;
        if (sdkversion >= Build.VERSION_CODES.LOLLIPOP)
        {
            tabIntent = new Intent(getActivity(),TabService.class);
        }

        switch(state){
            case CONNECTING:
                if(error !=VpnStateService.ErrorState.NO_ERROR){
                    logger.error("mService.unregisterListener*****************");
                    tabActivity.mService.unregisterListener(this);
                    // The error's ordinal is the code, so reordering ErrorState constants changes
                    // which code and help page the user sees; in VPN mode connectFailure
                    // translates this ordinal through vpnMananger.
                    connectFailure(error.ordinal(),"");
                    // The service is disconnected after the failure dialog is built, so a failed
                    // attempt does not keep retrying in the background.
                    tabActivity.mService.disconnect();


                    if (sdkversion >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        getActivity().stopService(tabIntent);
                    }

                }
                break;
            case CONNECTED:
                logger.error("mService.unregisterListener*****************");
                tabActivity.mService.unregisterListener(this);
                connectSuccess();

                // TabService runs only on LOLLIPOP and later, matching the same check that created
                // tabIntent.
                if (sdkversion >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getActivity().startService(tabIntent);

                }
                break;
            default:
                break;
        }
    }


    /**
     * Returns the API level parsed from the string Build.VERSION.SDK; callers compare it against
     * Build.VERSION_CODES values.
     */
    public static int getAndroidOSVersion()
    {
        int osVersion;
        try
        {
            // SDK is a string; an unparsable value gives 0, which fails every LOLLIPOP check, so
            // TabService is then never started or stopped.
            osVersion = Integer.valueOf(Build.VERSION.SDK);
        }
        catch(NumberFormatException e)
        {
            osVersion = 0;
        }
        return osVersion;
    }

    /**
     * 帐号认证结果回调函数
     */
    PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
        @Override
        public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {
            // The client may call back off the main thread, so the result is packed into a
            // Message: the LoginResult ordinal goes in what, and errcode and description go in a
            // Bundle. myHandler decodes them on its own thread.
            Message message = new Message();
            message.what = result.ordinal();
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", errcode);
            bundle.putString("description",description);
            message.setData(bundle);
            myHandler.sendMessage(message);
        }
    };

    /**
     * Created without an explicit Looper, so it handles messages on the looper of the thread that
     * constructs the fragment, where touching views is allowed.
     */
    Handler myHandler = new Handler(){
        public void handleMessage(Message msg){
            // Reverses the ordinal packing: what = 2 yields values()[2], so both sides depend on
            // the same enum order.
            PortalAndroidClient.LoginResult result =
                    PortalAndroidClient.LoginResult.values()[msg.what];
            int errcode = msg.getData().getInt("errcode");
            String description = msg.getData().getString("description");

            logger.error("handleMessage____" + result.name() + ":" + errcode);
            // A result that arrives after this page left its activity has nowhere to show.
            if (getActivity() == null) {
                return;
            }
            // Only LOGIN_END is acted on; errcode 0 means success, and any other value goes to
            // connectFailure together with the server's description.
            switch (result) {
                case LOGIN_END:
                    if (errcode == 0) {
                        connectSuccess();
                    } else {
                        connectFailure(errcode,description);
                    }
                    break;
            }
        }
    };

    /**
     * Standard factory: the parameters travel in the arguments Bundle, so they survive the
     * fragment being recreated.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.error("into LoginFragment onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview;

        // Only the QR layout contains tv_UserChoose, so that field stays null otherwise; every use
        // of it sits behind the same QR_SWITCH check.
        if (Config.QR_SWITCH)
        {
            rootview = inflater.inflate(R.layout.fragment_login_qr,container,false);
            tv_UserChoose = rootview.findViewById(R.id.tv_UserChoose);
        }
        else {
            rootview = inflater.inflate(R.layout.fragment_login,container,false);
        }


        final TabActivity tabActivity = (TabActivity)getActivity();
        // connectSuccess sets this extra to "true", so when the view is recreated after a login
        // the page goes straight to the online state.
        String isonline = tabActivity.getIntent().getStringExtra(TabActivity.EXTRA_ISONLINE);
        logger.error("into LoginFragment oncreateview, isOnline is "+ isonline);
        bt_login = rootview.findViewById(R.id.bt_login);


        if (Config.WENET_SWITCH)
        {
            ImageView appLogo = rootview.findViewById(R.id.appLogo);
            appLogo.setImageResource(R.mipmap.uer_logo_wenet);
        }


        et_username = rootview.findViewById(R.id.et_username);
        et_password = rootview.findViewById(R.id.et_password);


        // Prefills the fields from credentials that TabActivity saved after an earlier successful
        // login.
        final String username = tabActivity.getUsername();
        et_username.setText(username);
        et_password.setText(tabActivity.getPasswared());

        // 	加载错误列表
        try {
            // Parses the errortext.xml asset into code-to-text pairs in the static map. A repeated
            // code keeps its last text, and each view creation overwrites the same keys. If
            // parsing fails, a toast appears and the map may stay partly filled or empty.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            SAXErrorText saxErrorText = new SAXErrorText("error", "key", "string");
            saxParser.parse(getActivity().getAssets().open("errortext.xml"), saxErrorText);
            List<ErrorText> list_errors = saxErrorText.getList_errors();
            for (int i = 0; i < list_errors.size(); i++)
                errortext_map.put(list_errors.get(i).getCode(), list_errors.get(i).getText());
        } catch (ParserConfigurationException e1) {
            Toast.makeText(getActivity(), "错误列表解析失败", Toast.LENGTH_SHORT).show();
            logger.error(e1.toString());

        } catch (SAXException e2) {
            Toast.makeText(getActivity(), "错误列表解析失败", Toast.LENGTH_SHORT).show();
            logger.error(e2.toString());
        } catch (IOException e) {
            Toast.makeText(getActivity(), "错误列表解析失败", Toast.LENGTH_SHORT).show();
            logger.error(e.toString());
        }


        if (Config.QR_SWITCH)
        {
            // Selecting QR login replaces the fg_login_qr container with QrcodeFragment and
            // disables the text inputs and buttons before the transaction commits.
            tv_UserChoose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    TabActivity currentActivity = (TabActivity)getActivity();
                    FragmentManager fm = currentActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.fg_login_qr, new QrcodeFragment(), null);
                    et_username.setEnabled(false);
                    et_password.setEnabled(false);
                    bt_login.setEnabled(false);
                    tv_UserChoose.setEnabled(false);
                    ft.commit();

                }
            });

        }


        // Checks run in a fixed order and the first match wins. Username "a b" with an empty
        // password reports an illegal username, not an empty password. Only the space character is
        // rejected; connect runs only after every check passes.
        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 用户名和密码中不能出现空格
                String username = et_username.getText().toString();
                String password = et_password.getText().toString();

                if (username.isEmpty()) {
                    if (password.isEmpty()) {
                        Toast.makeText(getActivity(), "用户名、密码为空", Toast.LENGTH_SHORT).show();

                    } else
                        Toast.makeText(getActivity(), "用户名为空", Toast.LENGTH_SHORT).show();
                } else if (username.contains(" ")) {
                    Toast.makeText(getActivity(), "用户名非法", Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(getActivity(), "密码为空", Toast.LENGTH_SHORT).show();
                } else if (password.contains(" ")) {
                    Toast.makeText(getActivity(), "密码非法", Toast.LENGTH_SHORT).show();
                } else
                    connect();
            }
        });

        // The dialog is set up here but not shown; only onActivityResult shows it. Touching
        // outside the dialog cannot dismiss it while a connection is pending.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("加载中");
        progressDialog.setMessage("正在连接服务器，请稍后...");
        progressDialog.setCanceledOnTouchOutside(false);

        // In VPN mode the isonline extra is ignored, and the page always starts at the login form.
        if (!Config.vpn_portal_flag)
        {
            if (isonline != null && isonline.equals("true")) {
                connectSuccess();
            }
        }

        return rootview;
    }



    /**
     * Starts a login using the current field values. VPN mode requires the activity's mService to
     * be bound; if it is null, nothing happens.
     */
    private void connect()
    {
        String username = et_username.getText().toString();
        String password = et_password.getText().toString();


        TabActivity tabActivity = (TabActivity)getActivity();

        if (!Config.vpn_portal_flag)
        {
            if (tabActivity.mService != null) {
                // Registering first and then calling stateChanged handles the state the service is
                // already in, as well as any later change.
                tabActivity.mService.registerListener(LoginFragment.this);

                stateChanged();


                mVpnProfile.setUsername(username);
                mVpnProfile.setPassword(password);


                // The gateway comes from the "vpnpro" preferences key ServiceIP; if the key is
                // missing, an empty string is used.
                SharedPreferences vpnprocfg = MyApplication.getAppContext().getSharedPreferences("vpnpro",Activity.MODE_PRIVATE);
                String gateway = vpnprocfg.getString("ServiceIP", "");
                mVpnProfile.setGateway(gateway);
                mVpnProfile.setName("WeNet");
                // The loader must be installed before loading() runs, because loading() works
                // through it.
                vpnMananger.setVpnload(vpnController);
                vpnMananger.loading();
                // Called only after the profile is filled, because onActivityResult reads the
                // profile fields as soon as permission is confirmed.
                prepareVpnService();



                // Resets Vpn_starttime in VPN_INFO to 0; apply() writes asynchronously, so a
                // reader in the same process sees the new value immediately, but it reaches disk
                // later.
                SharedPreferences preferences = getActivity().getSharedPreferences("VPN_INFO", Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putLong("Vpn_starttime", 0);

                edit.apply();
            }



        }
        else
        {
            // Callbacks, address and credentials are set on the singleton before connect; the
            // outcome returns through callback and then myHandler.
            client.setSaveCallBack(tabActivity.saveCallBack);
            client.setStateCallBack(tabActivity.callback);
            client.setIp(tabActivity.getLocalIpAddress());
            client.setMac(tabActivity.getWifiMacAddress());
            client.setcredentials(username, password);
            client.connect(connect_timeout,callback);
        }

    }



    /**
     * Marks the activity intent as online, swaps this page for BroadbandFragment, saves the
     * credentials and disables the inputs. It can be reached from both VPN state callbacks and
     * portal messages.
     */
    private void connectSuccess(){
        if(progressDialog != null) {
            progressDialog.cancel();
        }

        TabActivity tabActivity = (TabActivity)getActivity();
        tabActivity.getIntent().putExtra(TabActivity.EXTRA_ISONLINE,"true");

        // 登陆成功后，把对应的 LoginFragment 替换成在线状态页
        FragmentManager fm = tabActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (Config.QR_SWITCH)
        {
            ft.replace(R.id.fg_login_qr, new BroadbandFragment(), null);

        }
        else {
            ft.replace(R.id.fg_login, new BroadbandFragment(), null);
        }

        // It may run from an asynchronous callback after the activity saved its state, where
        // commit() would throw an IllegalStateException; this variant tolerates that.
        ft.commitAllowingStateLoss();

        // 登陆成功后，保存用户名和密码
        String username = et_username.getText().toString();
        String password = et_password.getText().toString();
        tabActivity.saveCredentials(username, password);

        et_username.setEnabled(false);
        et_password.setEnabled(false);
        if (Config.QR_SWITCH)
        {
            tv_UserChoose.setEnabled(false);

        }

        bt_login.setEnabled(false);
    }

    /**
     * Returns the external storage root as a string, or null with a toast when no media is
     * mounted.
     */
    private String getLogFilePath()
    {
        File sdCard = null;
        String filePath = null;
        boolean existSD;

        existSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if(existSD){
            sdCard = Environment.getExternalStorageDirectory();
        }

        if(sdCard == null){
            Toast.makeText(getActivity(), "No SDCard,log file save failed",Toast.LENGTH_SHORT).show();
        }
        else
            filePath = sdCard.toString();

        return filePath;
    }

    /**
     * Static, so every instance shares it. Keys are decimal error-code strings, and values are
     * display texts from errortext.xml.
     */
    public static Map<String, String> errortext_map = new HashMap<>();

    /**
     * Cancels progress, optionally exports the log, resolves err and description into a code and
     * text, then shows a non-cancelable dialog offering close, help and, optionally, log viewing.
     */
    private void connectFailure(final int err, String description) {

        if(progressDialog != null) {
            progressDialog.cancel();
        }

        // Copies the app-private netkeeper.log line by line into netkeep.log at the storage root.
        // Any existing copy is truncated first, and each line ends with the platform line
        // separator.
        if (Config.LOGSAVE_SWITCH)
        {
            String logpath = getLogFilePath();
            logger.error("logfile path is "+logpath);
            if(logpath != null) {
                logpath += "/netkeep.log";

                BufferedReader br = null;
                BufferedWriter bw = null;
                try {
                    FileInputStream fis = getActivity().openFileInput("netkeeper.log");
                    br = new BufferedReader(new InputStreamReader(fis));
                    File newFile = new File(logpath);
                    FileOutputStream fos = new FileOutputStream(newFile);

                    bw = new BufferedWriter(new OutputStreamWriter(fos));

                    String res;

                    while ((res = br.readLine()) != null) {
                        bw.write(res);
                        bw.newLine();
                    }
                }
                catch(IOException e){
                    logger.error(e.toString());
                } finally {
                    try{
                        if(br != null)
                            br.close();
                        if(bw != null)
                            bw.close();
                    }
                    catch (IOException e)
                    {
                        logger.error(e.toString());
                    }

                }
            }
        }

        // The code starts as the decimal form of err, for example 7 becomes "7", and is used as
        // the lookup key in errortext_map.
        String errcode = String.valueOf(err);
        String errtext = "";

        if (!Config.vpn_portal_flag)
        {
            // VPN mode: vpnMananger supplies both the displayed code and the message for this
            // ordinal.
            Errorbean errorbean = vpnMananger.connectFailure(err);
            errcode = errorbean.getErrcode();
            errtext = errorbean.getErrString();
        }
        else
        {
                if (Config.QR_SWITCH) {
                // 先按错误描述在 SAXHuBeiErr 中查找错误码
                SAXHuBeiErr huBeiErr = new SAXHuBeiErr(getActivity());
                // QR mode first matches the server description against SAXHuBeiErr. With no match
                // the method returns without any dialog; the progress dialog has already been
                // cancelled.
                ErrorText errorText = huBeiErr.checkDescription(description);
                if (errorText == null) {
                    return;
                } else {
                    String newCode = errorText.getCode();
                    if (errcode.equals(newCode)) newCode = errcode;
                    logger.debug("newCode = {} , errorId = {}", newCode, errcode);
                    // When the description maps to the same code, or to none, the text is the map
                    // entry plus the description. For example, "5"→"Bad " with description "x"
                    // gives "Bad x". A different code replaces both the code and the text.
                    if (newCode == null || newCode.equals(errcode)) {
                        // An empty or unloaded map leaves errtext empty, which keeps the layout's
                        // default titles.
                        if (errortext_map == null || errortext_map.size() <= 0)
                            ;
                        else {
                            // defaultString turns a missing key into "", so an unknown code shows
                            // only the description.
                            errtext = StringUtils.defaultString(errortext_map.get(errcode)) + description;
                            logger.debug("errString = {}", errtext);
                        }
                    } else {
                        errcode = newCode;
                        errtext = errorText.getText();
                    }
                }
            }
            else
                {
                // Portal mode without QR always uses the map lookup; here too, an unknown code
                // shows just the description.
                if (errortext_map == null || errortext_map.size() <= 0) ;
                else {
                    errtext = StringUtils.defaultString(errortext_map.get(errcode)) + description;
                    logger.debug("errString = {}", errtext);
                }
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout;
        // Only the LOGSDISPLAY layout has failure_item4; the listener for that view is attached
        // under the same check.
        if (Config.LOGSDISPLAY_SWITCH) {
            layout = inflater.inflate(R.layout.loginfailuretitle2, null);
        } else {
            layout = inflater.inflate(R.layout.loginfailuretitle, null);
        }
        TextView tv_title2 = layout.findViewById(R.id.failure_title2);
        // The code, prefixed with "错误号：", and the text are filled only when there is text;
        // otherwise the layout's own strings remain.
        if (errtext != null && !errtext.isEmpty() ) {
            TextView failure_title3 = layout.findViewById(R.id.failure_title3);
            errcode = "错误号：" + errcode;
            tv_title2.setText(errcode);
            failure_title3.setText(errtext);
        }
        layout.findViewById(R.id.failure_item2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
            }
        });
        // Opens HelpActivity with a help code. In VPN mode the code is recomputed from the
        // captured err; in portal mode it is the raw err, even when the QR lookup displayed a
        // different code.
        layout.findViewById(R.id.failure_item3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog_loginfailuer.cancel();
                try {
                    TabActivity currentActivity = (TabActivity) getActivity();
                    Intent intent = new Intent();
                    intent.setClass(currentActivity, HelpActivity.class);

                    String helpcode;
                    if (!Config.vpn_portal_flag)
                    {
                        Errorbean errorbean =vpnMananger.connectFailure(err);
                        helpcode = errorbean.getErrcode();
                    }
                    else
                    {
                        helpcode = String.valueOf(err);
                    }

                    intent.putExtra(HelpActivity.EXTRA_HELPCODE, helpcode);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (Config.LOGSDISPLAY_SWITCH) {
            layout.findViewById(R.id.failure_item4).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog_loginfailuer.cancel();
                    Intent intent = new Intent(getActivity(), LogActivity.class);
                    startActivity(intent);
                }
            });
        }
        builder.setView(layout);
        // Turning off cancellation means the back key cannot close the dialog; it closes only
        // through its buttons, which cancel the current field value.
        builder.setCancelable(false);
        alertDialog_loginfailuer = builder.create();
        alertDialog_loginfailuer.show();
    }

    /**
     * VpnService.prepare returns null when permission was already granted; then onActivityResult
     * runs directly with RESULT_OK. Otherwise the system consent screen opens. If prepare throws
     * IllegalStateException, no connection starts and the progress dialog is never shown.
     */
    public void prepareVpnService() {
        Intent intent;
        TabActivity currentActivity = (TabActivity) getActivity();
        try {
            intent = VpnService.prepare(currentActivity);
        } catch (IllegalStateException ex) {
            logger.error("VpnService.prepare failed");
            return;
        }
        if (intent != null) {
            try {
                logger.error("call startActivityForResult");
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                logger.error("startActivityForResult failed");
            }
        } else {
            // 已获得 VPN 授权，直接进入结果处理
            logger.error("call onActivityResult");
            onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
        }

    }

    /**
     * On RESULT_OK it shows progress and starts CharonVpnService with the profile in its extras;
     * the service performs the connection and reports back through stateChanged. On any other
     * result the progress dialog is cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TabActivity currentActivity = (TabActivity) getActivity();
        logger.error("enter onActivityResult___"+requestCode);
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:

                if (resultCode == Activity.RESULT_OK) {
                    logger.error("call CharonVpnService");
                    if(progressDialog != null) {
                        progressDialog.show();
                    }
                    Intent intent = new Intent(currentActivity, CharonVpnService.class);
                    // 将要连接的信息传递至 Service
                    Bundle vParams = new Bundle();
                    vParams.putString("name", mVpnProfile.getName());
                    vParams.putString("gateway", mVpnProfile.getGateway());
                    vParams.putString("username", mVpnProfile.getUsername());
                    vParams.putString("password", mVpnProfile.getPassword());
                    intent.putExtras(vParams);
                    // 连接过程由 Service 完成
                    currentActivity.startService(intent);

                } else {
                    logger.error("call CharonVpnService false, resultCode is "+resultCode);

                    if(progressDialog != null) {
                        progressDialog.cancel();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
