/*
 * Shows an active broadband session as an elapsed-time clock, an ad image sized to the screen and
 * a disconnect button. Disconnecting takes one of two routes set by Config.vpn_portal_flag. In VPN
 * mode the activity's VPN service is told to disconnect, and the outcome arrives through
 * stateChanged. In portal mode PortalAndroidClient.disconnect reports back through callback. Both
 * routes end as a LOGOUT_END message on myHandler, which on success stops the clock and swaps in
 * LoginFragment, and on failure shows an error dialog.
 */
package com.seltevo.wenat.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevo.wenat.Config;
import com.seltevo.wenat.ErrorText;
import com.seltevo.wenat.HeartBeatService;
import com.seltevo.wenat.PortalAndroidClient;
import com.seltevo.wenat.R;
import com.seltevo.wenat.SAXHuBeiErr;
import com.seltevo.wenat.activitys.HelpActivity;
import com.seltevo.wenat.activitys.TabActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.strongswan.android.logic.VpnStateService;

//宽带tab
public class BroadbandFragment extends Fragment implements VpnStateService.VpnStateListener {
    private final Logger logger = LoggerFactory.getLogger(BroadbandFragment.class);

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private ImageView adImageView;
	private Button breakOff;            //断开按钮
    TextView mTextViewLoginTime;        //时间

	AlertDialog alertDialog_loginfailuer;
	/**
	 * Elapsed session time in seconds. In VPN mode it is counted up locally, one per clock
	 * message; in portal mode it is read from the client on each message.
	 */
	private long loginTime = 0;         //宽带已登陆时间
	private TimerTask loginTimerTask = null;
	private Timer mLoginTimer = null;
	protected final int UPDATE_LOGINTIME_MSG = 0x00;

    PortalAndroidClient client;
    PortalAndroidClient.ResultCallBack callback;

    Handler myHandler;
	public BroadbandFragment() {
		// Required empty public constructor
        client = PortalAndroidClient.getInstance();

        // Turns the portal client's result into a Message so that it is handled by myHandler
        // rather than on the thread that invoked the callback; the LoginResult travels as its
        // ordinal in what.
        callback = new PortalAndroidClient.ResultCallBack() {

            @Override
            public void call(PortalAndroidClient.LoginResult result, int errcode, String description) {

                Message message = new Message();
                message.what = result.ordinal();

                Bundle bundle = new Bundle();
                bundle.putInt("errcode", errcode);
                bundle.putString("description", description);
                message.setData(bundle);

                myHandler.sendMessage(message);

            }
        };

        // Created with no Looper argument, so it binds to the Looper of the thread that constructs
        // the fragment.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Both senders put a LoginResult ordinal in what, so it maps straight back to the
                // enum constant.
                PortalAndroidClient.LoginResult result = PortalAndroidClient.LoginResult.values()[msg.what];

                int errcode = msg.getData().getInt("errcode");
                String description = msg.getData().getString("description");

                // Only LOGOUT_END is acted on; any other result falls through the switch and is
                // ignored.
                switch (result) {

                    case LOGOUT_END: {

                        TabActivity tabActivity = (TabActivity) BroadbandFragment.this.getActivity();

                        //停止心跳服务
                        if(Config.HEART_SWITCH){
                            Intent intentService = new Intent(getActivity(), HeartBeatService.class);
                            getActivity().stopService(intentService);
                        }


                        // Zero means success; stateChanged always sends zero when the VPN reaches
                        // DISABLED.
                        if (errcode == 0) {    //success

                            if (mLoginTimer != null) {
                                mLoginTimer.cancel();
                                mLoginTimer = null;
                            }
                            if (loginTimerTask != null) {
                                loginTimerTask.cancel();
                                loginTimerTask = null;
                            }

                            // If any step throws, the rest of this block is skipped and the
                            // exception is only logged, so the handler itself keeps running.
                            try {
                                if (!Config.vpn_portal_flag) {
                                    // Resetting the saved start to 0 makes the next onCreateView
                                    // start the clock from zero instead of resuming.
                                    tabActivity.saveVpnstarttime(0);
                                    stopVpnService();
                                }
                                tabActivity.getIntent().putExtra(TabActivity.EXTRA_ISONLINE, "false");
                                FragmentManager fm = tabActivity.getSupportFragmentManager();
                                // commitAllowingStateLoss lets the swap to LoginFragment go ahead
                                // even after the activity has saved its state.
                                fm.beginTransaction().replace(R.id.fg_broadband, LoginFragment.newInstance(null, null)).commitAllowingStateLoss();
                                breakOff.setEnabled(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("LOGOUT_END", "into try catch");

                            }
                        } else { //failure

                            disconnectFailure(errcode, description);
                        }
                    }

                    break;
                }
            }
        };
	}

    /**
     * Called by VpnStateService on state changes, and once directly from onCreateView. DISABLED
     * becomes a successful LOGOUT_END message. A CONNECTING state is disconnected at once.
     */
    @Override
    public void stateChanged() {

        VpnStateService.State state = VpnStateService.getState();
        VpnStateService.ErrorState error = VpnStateService.getErrorState();

        logger.error("stateChanged, state is" + state +",errorstate is " + error);

        if(state == VpnStateService.State.DISABLED){
            Message message = new Message();
            message.what = PortalAndroidClient.LoginResult.LOGOUT_END.ordinal();

            Bundle bundle = new Bundle();
            bundle.putInt("errcode", 0);
            message.setData(bundle);

            myHandler.sendMessage(message);
        }

        //正在连接时断开VPN
        if(state == VpnStateService.State.CONNECTING){

            TabActivity tabActivity = (TabActivity) getActivity();

            tabActivity.mService.disconnect();
        }

    }

	public static BroadbandFragment newInstance(String param1, String param2) {
		BroadbandFragment fragment = new BroadbandFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootview = inflater.inflate(R.layout.fragment_broadband, container, false);
		logger.error("into BroadbandFragment oncreateview");

		final TabActivity tabActivity = (TabActivity) getActivity();
		// The flag is only checked for null and logged; its value does not change what the view
		// shows.
		String isOnLine = tabActivity.getIntent().getStringExtra(TabActivity.EXTRA_ISONLINE);
        if(isOnLine == null){
            logger.error("isOnLine is invalid");
        }
        //启动心跳服务
        if(Config.HEART_SWITCH) {
            // The heartbeat service starts each time the view is created and stops on LOGOUT_END.
            Intent intentService = new Intent(tabActivity, HeartBeatService.class);
            tabActivity.startService(intentService);
        }

		breakOff = rootview.findViewById(R.id.bt_breakoff);
		adImageView = rootview.findViewById(R.id.iv_guanggao);
        setAdSize();

		breakOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                //VPN模式断开VPN，portal模式通过portal协议断开
                if(!Config.vpn_portal_flag){

                    TabActivity tabActivity = (TabActivity) BroadbandFragment.this.getActivity();

                    if(tabActivity != null)
                        tabActivity.mService.disconnect();

                }else{

                    // Portal mode gets its result asynchronously through callback and then
                    // myHandler.
                    client.disconnect(callback);
                }
            }
		});
        if (!Config.vpn_portal_flag) {
            // Resumes the clock from a stored VPN start time. For example, a start of 1,000,000 ms
            // and a current time of 1,065,000 ms gives 65 seconds. With nothing stored, the
            // current time is saved and counting starts at 0.
            long savedStartTime = tabActivity.getVpnstarttime();
            long curTime = System.currentTimeMillis();

            if(savedStartTime > 0) {
                loginTime = (curTime - savedStartTime) / 1000;
            } else {
                loginTime = 0;
                tabActivity.saveVpnstarttime(curTime);
            }
        }

        //登陆读秒
		mTextViewLoginTime = rootview.findViewById(R.id.tv_time);
		loginTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it posts a message instead of
				// touching the TextView directly.
				mLogintTimeHandler.sendEmptyMessage(UPDATE_LOGINTIME_MSG);
			}
		};
		mLoginTimer = new Timer();
		// The first tick comes after one second and then every second after that.
		mLoginTimer.schedule(loginTimerTask, 1000, 1000);
		// Draws the clock at once instead of waiting a second. In VPN mode this message also adds
		// one, so a computed 65 first shows as 00:01:06.
		mLogintTimeHandler.sendEmptyMessage(UPDATE_LOGINTIME_MSG);

        // 注册第三方VPN服务的状态监听
        if(!Config.vpn_portal_flag){
            if (tabActivity.mService != null) {
                logger.error("mService.registerListener*****************");
                tabActivity.mService.registerListener(this);
                // Applies the current VPN state straight away instead of waiting for the next
                // change.
                stateChanged();
            }
        }

        return rootview;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The clock belongs to the view: a recreated view starts its own.
        if (mLoginTimer != null) {
            mLoginTimer.cancel();
            mLoginTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // In VPN mode the fragment stops listening for VPN state when it is destroyed.
        if(!Config.vpn_portal_flag) {
            Log.e("onDestroy", "into on destroy");
            stopVpnService();
        }
    }

	private void setAdSize() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		// Gives the image a 16:9 box. Integer division happens first, so a width of 1080 gives
		// 1080/16 = 67, then 67 × 9 = 603.
		int height = (width/16)*9;
		ViewGroup.LayoutParams lp = adImageView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		adImageView.setLayoutParams(lp);
		adImageView.setMaxWidth(width);
		adImageView.setMaxHeight(height);
	}


	private Handler mLogintTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_LOGINTIME_MSG: {

                    // Portal mode takes the client's own count, so the clock follows the client
                    // rather than local ticks.
                    if(!Config.vpn_portal_flag) {
                        loginTime++;
                    }else{
                        loginTime = client.getLoginTime();
                    }

					// For 3725 seconds: 3725/3600 = 1 hour, 125/60 = 2 minutes, 125%60 = 5
					// seconds, shown as 01:02:05. Hours past 99 print wider than two digits.
					long hour = loginTime / 3600;
					long minute = loginTime % 3600 / 60;
					long second = loginTime % 3600 % 60;

					String time = String.format("%02d", hour) + ":"
							+ String.format("%02d", minute)
							+ ":" + String.format("%02d", second);
					mTextViewLoginTime.setText(time);
				}
				break;
			}
		}
	};

	/**
	 * Only unregisters this fragment as a VPN state listener; the body issues no disconnect.
	 */
	private void stopVpnService(){
        logger.error("mService.unregisterListener*****************");
        TabActivity tabActivity = (TabActivity) getActivity();
        tabActivity.mService.unregisterListener(BroadbandFragment.this);
	}

    /**
     * Builds and shows a non-cancelable dialog for a failed disconnect. It picks the error number
     * and text from the received code and description.
     */
    private void disconnectFailure(final int err, String description){
        String errString = null;
        String errorID = String.valueOf(err);

        // With QR_SWITCH on, the error is looked up by description. If no ErrorText matches, the
        // method returns without showing any dialog.
        if(Config.QR_SWITCH){
            SAXHuBeiErr huBeiErr = new SAXHuBeiErr(getActivity());
            ErrorText errorText = huBeiErr.checkDescription(description);

            String newCode = null;
            if(errorText == null)
                return;

            if(errorID.equals(errorText.getCode())){
                newCode = errorID;
            }else{
                newCode = errorText.getCode();
            }

            // If the matched code equals the received one, the text is the map entry plus the
            // description. Otherwise the matched code and its own text replace them; for example,
            // code 5 matching an entry with code 12 shows 12 and that entry's text.
            if(newCode == null || newCode.equals(errorID)){
                errString = StringUtils.defaultString(LoginFragment.errortext_map.get(errorID)) + " "+description;
            }else{
                errorID = newCode;
                errString = errorText.getText();
            }

        }else{
            // If the map is null or empty, errString stays null and the dialog opens without the
            // error number or text filled in.
            if(LoginFragment.errortext_map != null && LoginFragment.errortext_map.size() > 0){
                errString = StringUtils.defaultString(LoginFragment.errortext_map.get(errorID)) + " "+description;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.loginfailuretitle, null);
        TextView title2 = view.findViewById(R.id.failure_title2);

        // The number and text lines are filled only when there is text to show.
        if(errString != null && !errString.isEmpty()){
            TextView title3 = view.findViewById(R.id.failure_title3);
            errorID = "错误号："+errorID;
            title2.setText(errorID);
            title3.setText(errString);
        }

        view.findViewById(R.id.failure_item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog_loginfailuer.cancel();
            }
        });
        view.findViewById(R.id.failure_item3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog_loginfailuer.cancel();
                try {
                    TabActivity tabActivity = (TabActivity) getActivity();
                    Intent intent = new Intent();
                    intent.setClass(tabActivity, HelpActivity.class);
                    // The help screen receives the code as received, even when the dialog showed a
                    // different matched code.
                    intent.putExtra(HelpActivity.EXTRA_HELPCODE, String.valueOf(err));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setView(view);
        // Not cancelable, so only the two item buttons close it.
        builder.setCancelable(false);
        alertDialog_loginfailuer = builder.create();
        alertDialog_loginfailuer.show();
    }
}
