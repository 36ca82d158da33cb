/*
 * Hosts a two-page ViewPager (login or broadband page, and settings) and runs the network-login
 * and update flow, with two modes picked by Config.vpn_portal_flag. In VPN mode it binds
 * VpnStateService and sets EXTRA_ISONLINE from the tunnel state. In portal mode it registers a
 * Wi-Fi receiver, feeds the PortalAndroidClient singleton with IP, MAC and stored credentials, and
 * reacts to its results. Client and background-task results are posted as Messages to myHandler,
 * which swaps the login and broadband fragments and shows the update dialog. The EXTRA_ISONLINE
 * string on the activity's own Intent ("true", "false" or absent) acts as the current-page state.
 */
package com.seltevo.wenat.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.seltevo.wenat.Config;
import com.seltevo.wenat.PortalAndroidClient;
import com.seltevo.wenat.R;
import com.seltevo.wenat.WifiMonitor;
import com.seltevo.wenat.fragments.BroadbandFragment;
import com.seltevo.wenat.fragments.LoginFragment;
import com.seltevo.wenat.fragments.SetFragment;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.logic.VpnStateService;

public class TabActivity extends FragmentActivity {

    /**
     * Intent extra key whose value is compared only with "true" and "false"; a missing value is
     * handled the same as "false" wherever it is read.
     */
    public static final String EXTRA_ISONLINE = "EXTRA_ISONLINE";


    /**
     * Every diagnostic in this class goes through this logger at error level, including plain
     * progress messages.
     */
    private final Logger logger = LoggerFactory.getLogger(TabActivity.class);
    /**
     * Returns whatever instance currently holds, which onCreate replaces with the live activity
     * each time one is created.
     */
    public static TabActivity getinstance(){
        return instance;
    }
    /**
     * Overwritten in onCreate, so after creation it refers to the most recently created
     * TabActivity rather than to the object built here.
     */
    public static TabActivity instance = new TabActivity();
    /*---------tabbar------------*/
    private TextView btg_Tvwifi,btg_Tvset;
    private LinearLayout ll_wifi,ll_set;
    private ImageView btg_Iwifi,btg_Iset,mTab_Ivinform;

    /**
     * Shared receiver instance, registered in onCreate and unregistered in onDestroy, both only in
     * portal mode.
     */
    WifiMonitor wifiReceiver = WifiMonitor.getInstance();
    private WebView mWebView;
    /*----------------------------parent----------------------------------*/
    /*toobar*/
    private TextView mTab_toolbar;
    private LinearLayout mTab_Llinform;
    /*---------pager_parent------------*/
    private ViewPager pager_parent;
    private  MyViewPagerAdapter myViewPagerAdapter;//pager_parent的adapter
    /**
     * Set true just before a fragment swap and reset to false only after the transaction is
     * committed without an exception, so a swap that throws leaves it true and onResume tries the
     * swap again.
     */
    boolean fragmentJump = false;

    /**
     * Builds the UI in both modes, then either binds the VPN service and runs the first-launch
     * check, or registers for Wi-Fi state broadcasts and starts the portal client's version and
     * online checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        logger.error("onCreate, fragmentJump is " + fragmentJump);
        super.onCreate(savedInstanceState);
        // Publishes this activity through the static instance field before any other setup runs.
        instance = this;

        // RECORD_AUDIO is requested only when the crash and feedback SDK is enabled, and the shake
        // feedback registered in onResume is gated by the same flag.
        if(Config.PGY_SHOW){
            PgyCrashManager.register(this);
            requestPermission();
        }

        fragmentJump = false;
        if(!Config.vpn_portal_flag ) {
            init();
            Intent intent = new Intent(this, VpnStateService.class);
            // The bind result is kept so onDestroy unbinds only a connection that was actually
            // made; onServiceConnected later writes EXTRA_ISONLINE from the tunnel state.
            mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // Either opens HintActivity on the first launch or runs the version check on later
            // launches.
            showsetSchool();

        }else{
            init();
            try {
                //进入登录页面才注册广播

                IntentFilter intentFilter = new IntentFilter();
                // Both Wi-Fi enable-state and network-connection changes are delivered to the
                // shared WifiMonitor.
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                registerReceiver(wifiReceiver, intentFilter);
                logger.error("registerReceiver wifiReceiver ok");
            }catch (Exception e){
                logger.error("registerReceiver wifiReceiver failed--" +e.toString());
            }


            // Both callbacks are attached before any client request below is issued.
            client.setSaveCallBack(saveCallBack);
            client.setStateCallBack(callback);
            CheckVersion();
            // IP and MAC come from the current Wi-Fi connection; either one is an empty string if
            // the lookup throws.
            client.setIp(getLocalIpAddress());
            client.setMac(getWifiMacAddress());
            // Credentials are whatever saveCredentials last stored; an empty string is passed for
            // a value that was never saved.
            client.setcredentials(getUsername(),getPasswared());

            //loading
            if(client.isOnline(10, callback)){
                // Shown only when isOnline returns true; the IS_ONLINE_END message in myHandler
                // cancels it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("加载中");
                progressDialog.setMessage("正在连接服务器，请稍后...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }


        }

    }
    //请求权限
    private void requestPermission() {
        // Asks for the permission only when it is not already granted, so a granted permission
        // triggers no callback.
        int recordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
        }
    }

    /**
     * Gives feedback for the audio request; any other request code goes straight to the default
     * branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case RECORD_AUDIO_REQUEST_CODE:
                // An empty grantResults array, as for a cancelled request, counts as not granted
                // and falls through.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this,"语音权限已经开启",Toast.LENGTH_SHORT).show();
                    break;
                }
                // denied or cancelled: falls through to the denial message
            default:
                // A toast is shown only when the system will not show a rationale, which includes
                // when the user has blocked further prompts.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO))
                {
                    Toast.makeText(this, "语音权限已经被禁止", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final  private int RECORD_AUDIO_REQUEST_CODE = 1;
    @Override
    protected void onResume() {

        // Read from the activity's Intent, which myHandler and the service connection rewrite as
        // the online state changes.
        String extra_isonline = getIntent().getStringExtra(EXTRA_ISONLINE);
        super.onResume();
        if(Config.PGY_SHOW){

            PgyFeedbackShakeManager.setShakingThreshold(1000);
            PgyFeedbackShakeManager.register(this);

        }

        // Cleared on every resume so the next CheckVersion does not treat the last reported
        // version as current.
        new_version =null;

        if(Config.vpn_portal_flag) {
            logger.error("onResume, fragmentJump is " + fragmentJump + " extra_isonline is" + extra_isonline);

            // Runs only when a swap started in myHandler failed with an exception, and repeats the
            // swap that matches the recorded state.
            if(fragmentJump){
                // Offline state: fg_broadband is replaced with a login page.
                if(extra_isonline==null || extra_isonline.equals("false")) {
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // commitAllowingStateLoss lets the transaction go through even if the
                        // activity's state has already been saved.
                        ft.replace(R.id.fg_broadband, LoginFragment.newInstance( null,null));
                        ft.commitAllowingStateLoss();

                        logger.error("onResume jump from baoard to  login ok");
                        fragmentJump = false;


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(extra_isonline != null && extra_isonline.equals("true")) {
                    // Online state: the login container, whose id depends on Config.QR_SWITCH, is
                    // replaced with the broadband page.
                    logger.error("onResume jump from login to baoard");
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        if (Config.QR_SWITCH) {
                            ft.replace(R.id.fg_login_qr, BroadbandFragment.newInstance(null, null),null);
                        } else {
                            ft.replace(R.id.fg_login, BroadbandFragment.newInstance(null, null),null);
                        }
                        ft.commit();


                        logger.error("onResume jump from login to baoard ok");
                        fragmentJump = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(Config.PGY_SHOW){
            PgyFeedbackShakeManager.unregister();
        }
    }
    /**
     * Undoes what onCreate set up for the active mode: it unbinds the VPN service or unregisters
     * the Wi-Fi receiver.
     */
    @Override
    public void onDestroy() {
        logger.error("onDestroy");
        super.onDestroy();


        // Unbinds only when bindService reported success, so an unsuccessful bind is never
        // unbound.
        if(!Config.vpn_portal_flag ) {
            if (mServiceBound) {
                unbindService(mServiceConnection);
            }
        }else{
            // The catch keeps onDestroy going if the receiver was never registered, for example
            // after registration failed in onCreate.
            try {
                unregisterReceiver(wifiReceiver);
                logger.error("unregisterReceiver wifiReceiver ok");
            }catch (Exception e){
                logger.error("unregisterReceiver wifiReceiver failed--" +e.toString());
            }
        }
    }
    /**
     * Must run after setContentView so initViews finds the layout's views; the adapter is attached
     * before listeners are added.
     */
    private void init() {

        setContentView(R.layout.activity_tab);
        initViews();
        //父Adapter
        myViewPagerAdapter=new MyViewPagerAdapter(getSupportFragmentManager());
        //viewPager设置页面Adapter
        pager_parent.setAdapter(myViewPagerAdapter);

        //给控件设置点击事件
        addOnClick();



    }
    private void initViews() {
        mTab_toolbar=findViewById(R.id.mTab_toolbar);
        mTab_Llinform=findViewById(R.id.mTab_Llinform);
        mTab_Ivinform=findViewById(R.id.mTab_Ivinform);
        //toobar
        mWebView = findViewById(R.id.CA);
        //tabbar
        btg_Iwifi=findViewById(R.id.btg_Iwifi);
        btg_Tvwifi=findViewById(R.id.btg_Tvwifi);
        btg_Iset=findViewById(R.id.btg_Iset);
        btg_Tvset=findViewById(R.id.btg_Tvset);
        //parent的Pager
        pager_parent=findViewById(R.id.pager_parent);
        //tabbar
        ll_wifi=findViewById(R.id.btg_wifi);
        ll_set=findViewById(R.id.btg_set);


    }
    /**
     * Tab buttons move the pager with a smooth scroll, and the page-change listener updates the
     * toolbar title and tab colours to match the selected page.
     */
    private void addOnClick() {

        //菜单栏wifi跳转
        ll_wifi.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clicking the tab of the page already shown does nothing.
                if (pager_parent.getCurrentItem() != 0) {
                    //判断如果viewPager的当前Item不是第1个,就让它平滑跳转至第1个Fragment
                    pager_parent.setCurrentItem(0, true);
                    logger.error("pager 0");
                }
            }
        });
        //菜单栏设置跳转
        ll_set.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //判断如果viewPager的当前Item不是第2个,就让它平滑跳转至第2个Fragment
                if(pager_parent.getCurrentItem() !=1) {
                    pager_parent.setCurrentItem(1,true);
                    logger.error("pager 1");
                }
            }
        });


        //1,页面滚动时回调 2，某个页面被选中时回调 3，每当滚动状态改变时被调用
        pager_parent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            // Page 0 shows the inform icon only when EXTRA_ISONLINE is "true" and otherwise
            // disables its container; page 1 always disables and hides it.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        logger.error("pager 0");
                        if(getIntent().getStringExtra(EXTRA_ISONLINE) != null && getIntent().getStringExtra(EXTRA_ISONLINE).equals("true")) {
                            mTab_Ivinform.setVisibility(View.VISIBLE);
                        }else{
                            // Only the container is disabled here; the icon's visibility is left
                            // as it was.
                            mTab_Llinform.setEnabled(false);
                        }
                        mTab_toolbar.setText(R.string.wifi);

                        btg_Iwifi.setBackgroundResource(R.mipmap.btwificlick);
                        btg_Iset.setBackgroundResource(R.mipmap.btset);

                        btg_Tvwifi.setTextColor(getResources().getColor(R.color.colorblue));
                        btg_Tvset.setTextColor(getResources().getColor(R.color.colortexthint));
                        break;
                    case 1:
                        logger.error("pager 1");
                        mTab_Llinform.setEnabled(false);
                        mTab_Ivinform.setVisibility(View.GONE);
                        mTab_toolbar.setText(R.string.set);

                        btg_Iwifi.setBackgroundResource(R.mipmap.btwifi);
                        btg_Iset.setBackgroundResource(R.mipmap.btsetclick);

                        btg_Tvwifi.setTextColor(getResources().getColor(R.color.colortexthint));
                        btg_Tvset.setTextColor(getResources().getColor(R.color.colorblue));
                        break;
                }
            }
            //当滚动状态改变时被调用
            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    /**
     * parentFragment 的adapter
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds the manager passed to the constructor, which is also handed to the superclass.
         */
        private FragmentManager fm;
        /**
         * 委托父类给其赋值
         * @param fm
         */
        public MyViewPagerAdapter(FragmentManager fm) {

            super(fm);
            this.fm=fm;
        }
        /**
         * 实例化指定位置的页面
         */
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a position whose fragment it has not
            // created yet; getCount limits positions to 0 and 1, so the null default is never
            // returned through the pager.
            Fragment fragment = null;
            logger.error("getItem_________" + position);
            switch (position) {
                //wifi
                case 0:
                    fragment = LoginFragment.newInstance(null, null);
                    break;

                case 1:
                    // Creating the settings page also disables the toolbar's inform container.
                    mTab_Llinform.setEnabled(false);
                    fragment = SetFragment.newInstance(null, null);
                    break;

            }
            return fragment;
        }
        /**
         * 返回要滑动的页面数量
         */
        @Override
        public int getCount() {
            return 2;
        }
    }

    //第一次登录提示选择学校
    public void showsetSchool(){
        // A per-app counter of launches: 0 means this is the first run.
        preferences = getSharedPreferences("count", Context.MODE_WORLD_READABLE);
        int count = preferences.getInt("count", 0);
        // First launch opens HintActivity without a version check; any later launch checks for
        // updates instead.
        if (count == 0) {
            Intent intent = new Intent();
            intent.setClass(TabActivity.this, HintActivity.class);
            startActivity(intent);
        }else {
            CheckVersion();

        }
        // The counter is bumped on every call, so the first launch stores 1 and the check runs
        // from the second launch on.
        SharedPreferences.Editor editor = preferences.edit();
        count++;
        editor.putInt("count", count);
        editor.commit();


    }

    /**
     * Static, shared by all instances of this activity; showsetSchool assigns it.
     */
    public static SharedPreferences preferences;

    /**
     * Hides the soft keyboard when a finger lifts outside the focused EditText; every event still
     * reaches the window's views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean flag;

        // Only ACTION_UP is checked, so the keyboard is hidden at the end of a tap or drag and not
        // on the first touch.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            //获取当前获得的焦点
            View view = getCurrentFocus();

            if (isShouldHideInput(view, ev)) {
                //若是没找到InputMethodManager系统服务，它将返回NULL
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    //收起键盘
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            // ACTION_UP then goes through the normal Activity dispatch.
            flag = super.dispatchTouchEvent(ev);
        } else {
            //必不可少，否则所有组件都不会有TouchEvent了
            if (getWindow().superDispatchTouchEvent(ev)) {
                // Other actions skip Activity.dispatchTouchEvent and ask the window directly,
                // falling back to onTouchEvent when no view handles the event; the ACTION_DOWN
                // user-interaction hook that the normal dispatch calls is not invoked on this
                // path.
                flag = true;
            } else {
                flag = onTouchEvent(ev);
            }
        }

        return flag;
    }

    /**
     * Returns true only when v is an EditText and the event lies outside its on-window rectangle;
     * any other focused view, or none, returns false.
     */
    public  boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && v instanceof EditText) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            // Bounds come from the window position and size: an EditText at (20,100) sized 300x50
            // spans x 20..320 and y 100..150.
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The comparisons are strict, so a tap exactly on an edge, such as x = 20 in the
            // example, counts as outside and hides the keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取设备的IP地址
     */
    public String getLocalIpAddress() {
        // Returns an empty string if any step throws.
        String ip = "";
        try {
            //获取wifi服务
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // WifiInfo stores the IPv4 address with its first octet in the low byte, so the bytes
            // are read lowest first: 0x6401A8C0 gives 192.168.1.100.
            ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
                    + "." + (ipAddress >> 24 & 0xFF);
        } catch (Exception e) {

        }
        return ip;
    }
    /**
     * 获取用户设备的mac地址
     */
    public String getWifiMacAddress() {
        String macAddress = "";
        try {
            WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            // With no connection info the empty string is kept; otherwise the colon-separated MAC
            // is rewritten with dashes, so aa:bb:cc becomes aa-bb-cc.
            if (wifiInfo != null)
                macAddress = wifiInfo.getMacAddress().replaceAll(":", "-");
        } catch (Exception e) {

        }
        return macAddress;
    }
    /**
     * Stores both values in the private "Credentials" file, where getUsername and getPasswared
     * read them back for the portal client.
     */
    public void saveCredentials(String user,String passwd){

        try{
            SharedPreferences preferences = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Credentials_username", user);
            editor.putString("Credentials_passward", passwd);
            editor.commit();
            logger.error("saveCredentials ok__" + user);
        }catch (Exception e){
            e.printStackTrace();
            logger.error("saveCredentials failed," + e.toString());
        }
    }
    /**
     * Stores the value under Vpn_starttime in the private "VPN_INFO" file, which getVpnstarttime
     * reads back.
     */
    public void saveVpnstarttime(long vpnstarttime){
        try{
            SharedPreferences preferences = getSharedPreferences("VPN_INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("Vpn_starttime", vpnstarttime);
            editor.commit();
            logger.error("saveVpnstarttime ok__" + vpnstarttime);
        }catch (Exception e){
            e.printStackTrace();
            logger.error("saveVpnstarttime failed," + e.toString());
        }
    }
    /**
     * Returns 0 when no start time has been stored or when reading throws.
     */
    public long getVpnstarttime(){
        long vpnstarttime = 0;
        try{
            SharedPreferences preferences = getSharedPreferences("VPN_INFO", Context.MODE_PRIVATE);
            vpnstarttime = preferences.getLong("Vpn_starttime", 0);

        }catch (Exception e){
            e.printStackTrace();
            logger.error("getVpnstarttime failed," + e.toString());
        }
        logger.error("getVpnstarttime ok__" + vpnstarttime);
        return vpnstarttime;
    }
    /**
     * Returns an empty string when no name is stored, and null only if reading the preferences
     * throws.
     */
    public String getUsername (){
        String usrname=null;
        try{
            SharedPreferences userInfo = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            if(userInfo!=null){
                usrname=userInfo.getString("Credentials_username", "");
            }

        }catch (Exception e){
            e.printStackTrace();
            logger.error("getUsername failed," + e.toString());
        }
        return usrname;
    }
    /**
     * Same rules as getUsername, using the Credentials_passward key.
     */
    public String getPasswared (){
        String passward=null;
        try{
            SharedPreferences userInfo = getSharedPreferences("Credentials", Context.MODE_PRIVATE);
            if(userInfo!=null){
                passward=userInfo.getString("Credentials_passward", "");
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error("getPasswared failed," + e.toString());
        }
        return passward;
    }

    /**
     * Converts each client result into a Message for myHandler, carrying the LoginResult ordinal
     * in what and the error code and description in the data bundle.
     */
    public PortalAndroidClient.ResultCallBack callback= new PortalAndroidClient.ResultCallBack(){
        @Override
        public void call(final PortalAndroidClient.LoginResult state ,final int errcode,final String description){

            Message message = new Message();
            // myHandler turns this back into an enum with values()[what], so only an ordinal of
            // LoginResult may be sent.
            message.what = state.ordinal();
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", errcode);
            bundle.putString("description", description);
            message.setData(bundle);
            myHandler.sendMessage(message);

        }
    };


    /**
     * Persists the client's session context and redirection target in private preferences, so the
     * client can read them back through the get methods.
     */
    public PortalAndroidClient.SaveCallBack saveCallBack = new PortalAndroidClient.SaveCallBack(){
        @Override
        public void setContext(String contextData){

            logger.error("setContext__" + contextData);
            SharedPreferences preferences = getSharedPreferences("ContextData",Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = preferences.edit();
            // Both branches store the value as given; putting null for a key removes it, so
            // getContext then returns null.
            if (contextData!=null){
                editor.putString("contextData", contextData);
                editor.commit();
            } else {
                editor.putString("contextData", null);
                editor.commit();
            }

        }
        @Override
        public String getContext(){
            SharedPreferences preferences = getSharedPreferences("ContextData",Context.MODE_PRIVATE );
            String contextData = preferences.getString("contextData", null);
            logger.error("getContext__" + contextData);

            return contextData;
        }
        @Override
        public void saveRedirection(WebRedirection redirection){
            // A null redirection clears every stored field, with the port reset to 0.
            if(redirection == null){
                SharedPreferences preferences = getSharedPreferences("Redirection",Context.MODE_PRIVATE );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("Scheme_type", null);
                editor.putString("Scheme_host", null);
                editor.putString("Scheme_ip", null);
                editor.putInt("Scheme_port", 0);
                editor.putString("Scheme_version", null);
                editor.putString("Scheme_uri", null);
                editor.commit();
                logger.error("saveRedirection to null");
            }else if(redirection.getScheme()==null){
                logger.error("saveRedirection failed,para is null");
            }else{
                try {
                    SharedPreferences preferences = getSharedPreferences("Redirection",Context.MODE_PRIVATE );
                    SharedPreferences.Editor editor = preferences.edit();
                    Scheme scheme = redirection.getScheme();
                    editor.putString("Scheme_type", scheme.getScheme());
                    editor.putString("Scheme_host", scheme.getHost());
                    editor.putString("Scheme_ip", scheme.getServer());
                    editor.putInt("Scheme_port", scheme.getPort());
                    editor.putString("Scheme_version", scheme.getVersion());
                    editor.putString("Scheme_uri", scheme.getUri());
                    editor.commit();
                    logger.error("saveRedirection to " + redirection.toString());
                }catch (Exception e){
                    e.printStackTrace();
                    logger.error("saveRedirection failed," + e.toString());
                }

            }
        }
        // Always builds a WebRedirection from whatever is stored, so after clearing it returns one
        // with null fields and port 0; it returns null only when an exception is thrown.
        @Override
        public WebRedirection getRedirection(){
            WebRedirection redirection = null;
            try {
                SharedPreferences preferences = getSharedPreferences("Redirection", Context.MODE_PRIVATE);
                Scheme scheme = new Scheme();

                scheme.setScheme(preferences.getString("Scheme_type", null));
                scheme.setHost(preferences.getString("Scheme_host", null));
                scheme.setServer(preferences.getString("Scheme_ip", null));
                scheme.setPort(preferences.getInt("Scheme_port", 0));
                scheme.setVersion(preferences.getString("Scheme_version", null));
                scheme.setUri(preferences.getString("Scheme_uri", null));
                redirection = new WebRedirection(scheme,null);
                logger.error("getRedirection is " + redirection.toString());
            }catch (Exception e){
                e.printStackTrace();
                logger.error("getRedirection failed," + e.toString());
            }
            return redirection;
        }
    };
    /**
     * Loading dialog created in onCreate when isOnline returns true; IS_ONLINE_END cancels it.
     */
    public ProgressDialog progressDialog = null;
    public int count = 0;
    /**
     * Handles results from the client callback and from VpnCheckVersionAsyncTask; the data bundle
     * is read by the key "errcode".
     */
    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message message){

            PortalAndroidClient.LoginResult state = PortalAndroidClient.LoginResult.values()[message.what];
            int errcode = message.getData().getInt("errcode");
            logger.error("handleMessage____"+state.name()+":"+errcode);
            switch(state){

                // After the loading dialog is cancelled, control falls through into the FIND_END
                // handling, since this case has no break.
                case IS_ONLINE_END:
                    if(progressDialog!=null){
                        progressDialog.cancel();
                    }

                case FIND_END: {
                    String extra_isonline = getIntent().getStringExtra(EXTRA_ISONLINE);
                    logger.error("extra_isonline is " + extra_isonline +" errcode is "+errcode );

                    // A nonzero errcode means not online, and only a page currently marked online
                    // ("true") is switched back to login; a zero errcode switches a page marked
                    // offline or unmarked to broadband.
                    if(errcode != 0){

                        if(extra_isonline != null && extra_isonline.equals("true")) {
                            // Raised before the transaction so that, if it throws, the flag stays
                            // true and onResume repeats the swap.
                            fragmentJump = true;
                            logger.error("jump from baoard to  login");
                            try {
                                // The extra is updated before the swap so onResume and the page
                                // listener see the new state.
                                getIntent().putExtra(EXTRA_ISONLINE, "false");
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.fg_broadband, LoginFragment.newInstance(null,null));
                                ft.commitAllowingStateLoss();


                                logger.error("jump from baoard to  login ok");
                                fragmentJump = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        if(extra_isonline ==null || extra_isonline.equals("false")) {
                            fragmentJump = true;
                            logger.error("jump from login to baoard");
                            try {
                                getIntent().putExtra(EXTRA_ISONLINE, "true");
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                // The login page lives in a different container depending on
                                // Config.QR_SWITCH, so the same id must be chosen here and in
                                // onResume.
                                if (Config.QR_SWITCH) {
                                    ft.replace(R.id.fg_login_qr, BroadbandFragment.newInstance(null,null),null);
                                }else {
                                    ft.replace(R.id.fg_login, BroadbandFragment.newInstance(null,null),null);
                                }
                                ft.commitAllowingStateLoss();


                                logger.error("jump from login to baoard ok");
                                fragmentJump = false;
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }

                // A dialog appears only when errcode is 0; in VPN mode that means the server
                // reported the app as not up to date.
                case UPDATE_VERSION:{
                    String app_downurl = null;
                    if(errcode == 0){
                        // Portal mode reads the URL and version from the client; VPN mode uses the
                        // values VpnCheckVersionAsyncTask stored in vpn_downurl and new_version.
                        if(Config.vpn_portal_flag){
                            app_downurl = client.getAppDownUrl();
                            new_version = client.getNewVersion();
                        }else{
                            app_downurl = vpn_downurl;
                        }
                        final String s = app_downurl;

                        AlertDialog.Builder builder = new AlertDialog.Builder(TabActivity.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.checkversion, null);
                        TextView failure_title3=layout.findViewById(R.id.failure_title3);
                        TextView tv_cancle = layout.findViewById(R.id.tv_cancle);
                        TextView help = layout.findViewById(R.id.help);

                        LinearLayout failure_item2 = layout.findViewById(R.id.failure_item2);
                        LinearLayout failure_item3 = layout.findViewById(R.id.failure_item3);
                        // The title names the version when one is known and falls back to a
                        // generic prompt otherwise.
                        if(new_version != null ){
                            failure_title3.setText("是否升级到版本" + new_version);
                        }else{
                            failure_title3.setText("检测到新版本，是否升级");
                        }
                        failure_title3.setTextSize(16);

                        tv_cancle.setText("以后在说");
                        help.setText("马上更新");

                        // Declining clears new_version so the next CheckVersion asks again instead
                        // of reporting the app as current.
                        failure_item2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new_version = null;
                                version_progressDialog.cancel();

                            }
                        });
                        // Accepting closes the dialog and starts the download with the URL and
                        // version captured when the dialog was built.
                        failure_item3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                version_progressDialog.cancel();
                                downloadAndInstallUpdateApk(getApplicationContext(), s ,new_version);

                            }
                        });
                        builder.setView(layout);
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        builder.setCancelable(false);
                        version_progressDialog = builder.create();
                        version_progressDialog.show();

                    }
                    break;
                }

                default:
                    break;


            }
        }
    };
    /**
     * Queries the update server over HTTP on a background thread and delivers an error code to
     * myHandler as an UPDATE_VERSION message.
     */
    private class VpnCheckVersionAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public VpnCheckVersionAsyncTask() {

        }
        @Override
        protected Integer doInBackground(Object... params) {
            // Stays nonzero unless the server says the app is not up to date, so timeouts, HTTP
            // errors, JSON errors and an up-to-date reply all produce no dialog.
            int ret = 1098;
            String ip = getSharedPreferences("vpnpro", Context.MODE_PRIVATE).getString("VersionIP", null);
            String url = "http://" + ip +":"+ Config.vpnServerPort + "/checkupdate/android/"+Config.version;
            logger.error("version url is value:"+url);
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response response = null;

            try {
                response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    logger.error("get success response is : " + response);
                    try {
                        String json = response.body().string();
                        logger.error("json is : " + json);
                        JSONObject jsonObject = new JSONObject(json);
                        // The "app" value is read as text and parsed again as an object holding
                        // version, up_to_date and download_url.
                        String app_json = jsonObject.getString("app");
                        logger.error("app_json is : " + app_json);
                        JSONObject app_jsonobject = new JSONObject(app_json);
                        // new_version is set even when the app is up to date, which CheckVersion
                        // later compares against Config.version.
                        new_version = app_jsonobject.getString("version");
                        boolean update_flag = app_jsonobject.getBoolean("up_to_date");
                        // Only an explicit false marks an update; the download URL is read only in
                        // that case.
                        if(update_flag == false){
                            ret = 0;
                            vpn_downurl = app_jsonobject.getString("download_url");
                            logger.error("vpn_downurl is : "+vpn_downurl);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        logger.error("VpnCheckVersionAsyncTask failed, JSONException: " + e.getMessage());
                    }
                } else {
                    logger.error("VpnCheckVersionAsyncTask failed, response is not sucess: " + response);
                    response.close();

                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                logger.error("VpnCheckVersionAsyncTask failed, SocketTimeoutException: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("VpnCheckVersionAsyncTask failed, IOException: " + e.getMessage());
            }
            // Returned to onPostExecute, which runs on the main thread and forwards it in the
            // UPDATE_VERSION message.
            return ret;
        }
        @Override
        protected void onPostExecute(Integer errcode) {
            Message message = new Message();
            // Uses the same ordinal encoding as the client callback, so myHandler treats both
            // sources alike.
            message.what = PortalAndroidClient.LoginResult.UPDATE_VERSION.ordinal();
            Bundle bundle = new Bundle();
            bundle.putInt("errcode", errcode);
            message.setData(bundle);
            myHandler.sendMessage(message);
        }





    }
    /**
     * Shared client singleton used for the portal-mode calls in onCreate, CheckVersion and the
     * update dialog.
     */
    PortalAndroidClient client = PortalAndroidClient.getInstance();
    /**
     * Kept so CheckVersion can tell whether an earlier check is still running.
     */
    VpnCheckVersionAsyncTask vpnCheckVersionAsyncTask;

    /**
     * Shows a toast when the last reported version already contains Config.version; otherwise asks
     * the portal client, or in VPN mode starts a new background check.
     */
    private void CheckVersion(){
        logger.error("CheckVersion,new_version is " + new_version );

        // contains is a substring test, so a reported version "1.2.3" counts as current when
        // Config.version is "1.2".
        if(new_version !=null && new_version.contains(Config.version)){

            Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
        }else {

            if (Config.vpn_portal_flag) {

                client.checkVersionUpdate(callback);
            } else {
                try {
                    // An AsyncTask can run only once, so a fresh task is created for each check,
                    // and none is started while one is still running.
                    if(vpnCheckVersionAsyncTask != null && vpnCheckVersionAsyncTask.getStatus() == AsyncTask.Status.RUNNING){
                        logger.error("vpnCheckVersionAsyncTask is running");
                    }else{
                        logger.error("call vpnCheckVersionAsyncTask.execute");
                        vpnCheckVersionAsyncTask = new VpnCheckVersionAsyncTask();
                        vpnCheckVersionAsyncTask.execute();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "版本下载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Queues the APK in the public Downloads folder through DownloadManager and launches the
     * installer when that download finishes and its signature matches the installed app.
     */
    public void downloadAndInstallUpdateApk(final Context ctx, String path,String version) {
        File destFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        String dest;
        // The file prefix is picked by Config.WENET_SWITCH and the version is appended, so a null
        // version puts the text "null" in the name.
        if (Config.WENET_SWITCH) {
            dest = destFilePath + File.separator + "WeNet-update-" + version + ".apk";
        }
       else {
             dest = destFilePath + File.separator + "NetKeeper-update-" + version + ".apk";
      }

        Log.e("TabActivity", "Downloading to {" + dest + "}");
        // Stops without downloading when the folder is missing and cannot be created.
        if(!destFilePath.exists() && destFilePath.mkdirs() == false) {
            Log.e("TabActivity", "无法创建目录");
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
        request.setTitle("正在下载更新");
        if (Config.WENET_SWITCH) {
            request.setDescription("WeNet正在下载更新文件.");
        } else {
        request.setDescription("NetKeeper正在下载更新文件.");
        }
        request.setDestinationUri(Uri.parse("file://" + dest));
        final DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is what the completion receiver matches against, since the broadcast
        // fires for every finished download.
        final long downloadId = downloadManager.enqueue(request);
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for other downloads are ignored and leave the receiver registered.
                if (downloadId == myDwonloadID) {
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    // The file at dest is checked against the installed app's signatures; on a
                    // mismatch it is logged and not installed.
                    if (uri != null && !hasSameSignature(ctx, dest)) {
                        Log.e("TabActivity", "Downloaded package signature does not match: " + uri.toString());
                    } else if (uri != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK is needed because the context here may not be an activity; the
                        // read grant lets the installer open the downloaded file's URI.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Log.e("TabActivity", "Downloaded: " + uri.toString());
                        i.setDataAndType(uri, "application/vnd.android.package-archive");
                        context.startActivity(i);
                    }
                    // The receiver unregisters itself once its own download completes, even when
                    // uri is null and nothing is installed.
                    ctx.unregisterReceiver(this);
                }
            }
        };
        ctx.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns true only when the archive and the installed package both have signatures and the
     * two arrays are equal element by element in order; any exception or missing data returns
     * false.
     */
    static boolean hasSameSignature(Context ctx, String apkPath) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Latest reported version, shared by CheckVersion, the background task, myHandler and the
     * update dialog; onResume and the decline button reset it to null.
     */
    String new_version="";
    /**
     * Download URL found by the background task and used by the update dialog in VPN mode.
     */
    String vpn_downurl = null;
    /**
     * Update dialog; its two button listeners cancel it through this field.
     */
    AlertDialog version_progressDialog;


 // VPN

    public VpnStateService mService;
    /**
     * Result of bindService, read by onDestroy.
     */
    private boolean mServiceBound;
    /**
     * On connection, records whether the VPN is connected by writing "true" or "false" into
     * EXTRA_ISONLINE; crash reporting is unregistered when the VPN is not connected or the service
     * disconnects.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.error("onServiceDisconnected");
            PgyCrashManager.unregister();
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.error("onServiceConnected");
            mService = ((VpnStateService.LocalBinder) service).getService();
            // The state is read through the static getState rather than through the bound service
            // instance.
            if(VpnStateService.getState() == VpnStateService.State.CONNECTED){
                logger.error("mService.getState() == VpnStateService.State.CONNECTED");
                getIntent().putExtra(EXTRA_ISONLINE, "true");
            }else{
                logger.error("mService.getState() is " + VpnStateService.getState());
                getIntent().putExtra(EXTRA_ISONLINE, "false");
                PgyCrashManager.unregister();
            }


        }
    };


}
