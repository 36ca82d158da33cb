/*
 * Background Android service that, depending on switches in Config, keeps a portal heartbeat
 * running and guards the private network. onCreate takes the PortalAndroidClient singleton and may
 * start a WifiTetheredListen. onStartCommand starts the beat with the current Wi-Fi IP and MAC
 * plus credentials stored in the "Credentials" preferences. saveCallBack lets the client persist
 * its context string and last WebRedirection in SharedPreferences, and callback ends the service
 * when the listener fires. A partial wake lock is held from onStart until onDestroy, which also
 * stops the beat and the listener.
 */
package com.seltevo.wenat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.WebRedirection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 周期性心跳服务
 * 每隔一定周期向认证网关服务器发送一次心跳包
 * <p>
 * 开启守护开关时，监听并守护私有网络
 */

public class HeartBeatService extends Service{

	private final Logger logger = LoggerFactory.getLogger(HeartBeatService.class);
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set in onCreate, which Android runs before any onStartCommand or onDestroy that use it.
	 */
	private PortalAndroidClient client = null;

	/**
	 * Created only when GUARDPRIVATE_SWITCH is on at onCreate; onDestroy stops it under the same
	 * switch.
	 */
	private WifiTetheredListen wifiTetheredListen;


	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		logger.error("enter onBind");
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}


	@Override
	public void onCreate() {
		logger.error("enter onCreate");
		super.onCreate();
		client = PortalAndroidClient.getInstance();

		if(Config.GUARDPRIVATE_SWITCH == true){
			logger.error("GUARDPRIVATE_SWITCH>>>>>>>>>>>>>");
			wifiTetheredListen = new WifiTetheredListen(this, client, callback);
			wifiTetheredListen.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.error("enter onStartCommand");

		if(Config.HEART_SWITCH == true){
			logger.error("HEART_SWITCH>>>>>>>>>>>>>");
			// The save callback is registered before startBeat so the client can persist state
			// from its first beat on; every start command repeats both with freshly read IP, MAC
			// and credentials.
			client.setSaveCallBack(saveCallBack);
			client.startBeat(getLocalIpAddress(),getWifiMacAddress(), getUsername(), getPasswared(), 10 * 60);//此处为单位为：秒，起始位置样例为10*60即：十分钟
		}

		// The default implementation calls onStart, which is where the wake lock is taken.
		return super.onStartCommand(intent, flags, startId);

	}

	public PortalAndroidClient.SaveCallBack saveCallBack = new PortalAndroidClient.SaveCallBack(){

		@Override
		public void setContext(final String contextData) {

			logger.error("setContext__" + contextData);
			SharedPreferences preferences = getSharedPreferences("ContextData", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();

			// Both branches write the key; a null passed to putString removes it, so a null
			// context clears what was stored, and commit writes synchronously before returning.
			if(contextData != null){
				edit.putString("contextData", contextData);
				edit.commit();
			}else{
				edit.putString("contextData", null);
				edit.commit();
			}
		}

		@Override
		public String getContext(){
			SharedPreferences preferences = getSharedPreferences("ContextData",Context.MODE_PRIVATE);
			final String contextData = preferences.getString("contextData", null);
			logger.error("getContext__" + contextData);
			return contextData;
		}

		@Override
		public void saveRedirection(WebRedirection redirection){
			// A null redirection wipes every saved field, with the port reset to 0.
			if(redirection == null){
				SharedPreferences preferences = getSharedPreferences("Redirection", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();

				edit.putString("Redirect_uri", null);
				edit.putString("Scheme_type", null);
				edit.putString("Scheme_host", null);
				edit.putString("Scheme_ip", null);
				edit.putInt("Scheme_port", 0);
				edit.putString("Scheme_version", null);
				edit.putString("Scheme_uri", null);

				edit.commit();

				logger.error("saveRedirection to null");
				return;
			}

			// Without a scheme nothing is written and the values saved earlier remain.
			if(redirection.getScheme() == null){
				logger.error("saveRedirection failed,para is null");
				return;
			}

			try{
				SharedPreferences preferences = getSharedPreferences("Redirection", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();

				edit.putString("Redirect_uri", redirection.getWebRedirectUrl());
				Scheme scheme = redirection.getScheme();

				edit.putString("Scheme_type", scheme.getScheme());
				edit.putString("Scheme_host", scheme.getHost());
				edit.putString("Scheme_ip", scheme.getServer());
				edit.putInt("Scheme_port", scheme.getPort());
				edit.putString("Scheme_version", scheme.getVersion());
				edit.putString("Scheme_uri", scheme.getUri());

				edit.commit();

				logger.error("saveRedirection to " + redirection.toString());

			}catch (Exception e){
				e.printStackTrace();
				logger.error("saveRedirection failed," + e.toString());
			}
		}

		@Override
		public WebRedirection getRedirection(){
			// Returns null only if reading fails; with nothing saved it still builds a
			// WebRedirection whose fields are null and whose port is 0.
			WebRedirection redirection = null;

			try{
				SharedPreferences preferences = getSharedPreferences("Redirection",Context.MODE_PRIVATE);

				String redirecturl = preferences.getString("Redirect_uri",null);

				Scheme scheme = new Scheme();
				scheme.setScheme(preferences.getString("Scheme_type",null));
				scheme.setHost(preferences.getString("Scheme_host",null));
				scheme.setServer(preferences.getString("Scheme_ip",null));
				scheme.setPort(preferences.getInt("Scheme_port", 0));
				scheme.setVersion(preferences.getString("Scheme_version", null));
				scheme.setUri(preferences.getString("Scheme_uri", null));

				redirection = new WebRedirection(scheme, redirecturl);

				logger.error("getRedirection is " + redirection.toString());
			}catch (Exception e){
				e.printStackTrace();
				logger.error("getRedirection failed," + e.toString());
			}

			return redirection;
		}

	};

	public WifiTetheredListen.CallBack callback = new WifiTetheredListen.CallBack(){
		@Override
		public void call() {
			// Stopping the service leads to onDestroy, which stops the beat, the wake lock and
			// this listener.
			client = PortalAndroidClient.getInstance();
			client.runStateCallBack();
			HeartBeatService.this.stopSelf();
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		logger.error("enter onStart");
		super.onStart(intent, startId);
		acquireWakeLock();
	}

	@Override
	public void onDestroy() {
		logger.error("enter onDestroy");
		super.onDestroy();
		if(Config.HEART_SWITCH == true){
			client.stopBeat();
		}
		releaseWakeLock();

		if(Config.GUARDPRIVATE_SWITCH == true){
			wifiTetheredListen.stop();
		}
	}

	public String getUsername(){
		String usrname = null;
		try {
			SharedPreferences preferences = getSharedPreferences("Credentials",Context.MODE_PRIVATE);
			if(preferences != null){
				// A missing key gives "", so null is returned only when reading the preferences
				// throws.
				usrname = preferences.getString("Credentials_username", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getUsername failed," + e.toString());
		}
		logger.error("getUsername return__" + usrname);
		return usrname;
	}

	public String getLocalIpAddress(){
		try{
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// getIpAddress packs the first octet into the lowest byte, so bytes are read from low
			// to high: 0x0101A8C0 gives 192.168.1.1. Any exception yields an empty string.
			return (ipAddress & 0xFF) + "." +
					((ipAddress >> 8) & 0xFF) + "." +
					((ipAddress >> 16) & 0xFF) + "." +
					(ipAddress >> 24 & 0xFF);
			}catch (Exception e){
		}
		return "";
	}

	public String getWifiMacAddress() {
		String mac = "";
		try {
			WifiManager wifiMan = (WifiManager) this.getSystemService(WIFI_SERVICE);
			WifiInfo info = wifiMan.getConnectionInfo();
			// Colons become dashes, e.g. aa:bb:cc:dd:ee:ff becomes aa-bb-cc-dd-ee-ff; a null info
			// or any exception leaves the empty string.
			if(info != null)
				mac = info.getMacAddress().replaceAll(":", "-");
		} catch (Exception e) {
		}
		return mac;
	}

	public String getPasswared(){
		String pswd = null;
		try {
			SharedPreferences preferences = getSharedPreferences("Credentials",Context.MODE_PRIVATE);
			if(preferences != null){
				// As in getUsername, a missing key gives "" and null means reading failed.
				pswd = preferences.getString("Credentials_passward","");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getPasswared failed," + e.toString());
		}
		// 不在日志中输出密码明文
		logger.error("getPasswared return__" + (pswd == null ? "null" : "******"));
		return pswd;
	}

	private void acquireWakeLock() {
		// Only one lock is created and held, so repeated onStart calls don't stack acquisitions.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "LoginService");
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}

		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			// Cleared so a later onStart can acquire a fresh lock.
			mWakeLock = null;
		}
	}


}
