/*
 * Runs a portal login session for an Android device through one shared instance. Callers supply
 * IP, MAC and credentials, then ask to connect, disconnect, check online status or check for an
 * app update. Each request records a pending loginAction and, depending on loginStateSelect,
 * starts an AsyncTask whose background work probes for a web redirection, validates it and calls
 * PortalManager. Each task's onPostExecute updates loginStateSelect and posts a LoginResult
 * message to MyHandler, which cancels stale tasks, drops duplicate or timed-out messages, chains
 * follow-up steps and reports to the stored callbacks. Initialization must succeed first; public
 * entry points call init and let InitAsyncTask's completion resume the pending action.
 */
package com.seltevo.wenat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.seltevo.portal.AppUpdate;
import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.UpdateTaskHandler;
import cn.com.seltevo.portal.client.WebRedirection;
import cn.com.seltevo.portal.client.support.PortalManager;
import cn.com.seltevo.portal.client.support.SystemInformation;
import cn.com.seltevo.portal.client.support.UserCredentials;
import cn.com.seltevo.portal.pojo.Session;
import cn.com.seltevo.portal.pojo.SessionResponse;
import cn.com.seltevo.portal.util.WebRedirectionDetector;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also serves as PortalManager's keep-alive listener: the singleton itself is passed as the
 * handler to startUpdateTask, so onTaskException below reacts to keep-alive failures.
 */
public class PortalAndroidClient implements UpdateTaskHandler {
    private final Logger logger = LoggerFactory.getLogger(PortalAndroidClient.class);
    /**
     * Eagerly created when the class is initialized, which also constructs myHandler on that same
     * thread.
     */
    private static PortalAndroidClient androidClient = new PortalAndroidClient();
	private PortalManager portalManager = null;
	private SystemInformation info = null;
	private UserCredentials credentials = null;
	private WebRedirection mRedirection = null;
	/**
	 * When true, the next redirect() probes the network again. It starts true, is set again by an
	 * IP change or by any handler message carrying errcode 209, and is cleared only after a
	 * successful probe.
	 */
	private boolean isRedirection = true;
	private Session curSession = null;
	/**
	 * Set by setIp and setWifiState. Every background task reads it through checkNetwork and
	 * returns code 1100 without touching the network when it is false.
	 */
	private boolean wifiState = false;
	/**
	 * First derived from a server response (createdAt minus the session start time, clamped at 0).
	 * After that, loginTimerTask adds 1 per tick while wifi is up and the state is
	 * LOGIN_CONNECT_SUCCESS.
	 */
	private long loginTime = 0;
	private Timer loginTimer = null;
	private TimerTask loginTimerTask = null;
	/**
	 * Used only for the isOnline timeout. With the default 5, mySendTimeoutMessage delays its
	 * message by 5*1000+3000 = 8000 ms.
	 */
	private int timeoutInSeconds = 5;
	/**
	 * 0 disables keep-alive. A positive value makes every successful connect or find start
	 * PortalManager's update task with this interval, and makes a successful init with no pending
	 * action run find.
	 */
	private int keepAliveInterval = 0;
	private String newVersion;
	/**
	 * Null until CheckVersionAsyncTask receives a non-null AppUpdate. It then holds either
	 * Config.version or the version reported by the server.
	 */
	public String getNewVersion() {
		return newVersion;
	}
	
	/**
	 * The code is stored as its decimal string. Every caller tests success with
	 * Integer.parseInt(getCode()) == 0, so errEntity(0) is the only success value.
	 */
	private ErrorText errEntity(int errCode){
		return errEntity(errCode,"");
	}
	private ErrorText errEntity(int errCode,String description){
		ErrorText myErr = new ErrorText();
		myErr.setCode(String.valueOf(errCode));
		myErr.setText(description);
		return myErr;
	}
	
    public static PortalAndroidClient getInstance() {
        return androidClient;
    }
    
	/**
	 * Host-supplied storage. It keeps the last valid WebRedirection for the redirect_getlocal
	 * fallback and the session context string that FindAsyncTask falls back to when curSession has
	 * none. redirect_getlocal, FindAsyncTask and the connect/disconnect result paths call it
	 * without a null check, so it needs to be set before those run.
	 */
	public interface SaveCallBack {
        void saveRedirection(WebRedirection w);
        WebRedirection getRedirection();
        void setContext(String mcontext);
        String getContext();
    }
	private SaveCallBack saveCallBack = null;
    public void setSaveCallBack(SaveCallBack callBack) {
    	saveCallBack = callBack;
    }
    
    /**
     * Receives results that belong to no pending request: FIND_END from a find with INVALID_ACTION
     * (for example one started by keep-alive), the 1100 sent by setWifiState(false) and the 1099
     * sent by runStateCallBack.
     */
    private ResultCallBack sendStateCallBack = null;
    public void setStateCallBack(ResultCallBack stateCallBack) {
    	sendStateCallBack = stateCallBack;
    }
    /**
     * Calls the callback directly on the current thread, not through myHandler, so the result
     * arrives before this method returns.
     */
    public void runStateCallBack(){
    	if (sendStateCallBack != null){
            sendStateCallBack.call(LoginResult.FIND_END, 1099, "");
    	}
    	else{
    		logger.error("runStateCallBack failed,sendStateCallBack null");
    	}
    }
    
	/**
	 * Lazily creates the holder. Later calls overwrite both fields in place, so connect always
	 * uses the most recent pair.
	 */
	public void setcredentials(String username,String password) {
		if (credentials == null)
			credentials = new UserCredentials();
		credentials.setUsername(username);
		credentials.setPassword(password);
	}
	public void setMac(String mac) {
		if (info == null)
			info = new SystemInformation();
		info.setMac(mac);
	}
	public boolean setIp(String ip) {
		boolean ipChange = false;
		if (ip.equals("0.0.0.0")) {
			wifiState = false;
		} else {
			if (info == null)
				info = new SystemInformation();
			if ((!wifiState) || (!ip.equals(info.getIp())))
				ipChange = true;
			wifiState = true;
			if (ipChange) {
				logger.error("set ip from " + info.getIp() + " to " + ip);
				info.setIp(ip);
				isRedirection = true;
			}
		}
		return ipChange;
	}
    /**
     * Only the false case notifies: it sends FIND_END with 1100 to sendStateCallBack
     * synchronously. Setting true has no side effect beyond the flag.
     */
    public void setWifiState(boolean state){
    	wifiState = state;
        if (!wifiState){
            if (sendStateCallBack != null){
            	sendStateCallBack.call(LoginResult.FIND_END, 1100, "");
            }
            else{
            	logger.error("wifiState is false,sendStateCallBack is null");
            }
        }
    }
	public long getLoginTime() {
		return loginTime;
	}

	public String getAppDownUrl(){
		String path = null;
		if ((null != mRedirection)&&(null != mRedirection.getScheme())){
	        Scheme scheme = mRedirection.getScheme();
	        path = "http://"+scheme.getHost()+":"+scheme.getPort()+"/apps/android";
		}
        return path;
	}

    /**
     * Single dispatch point for all results. msg.what is a LoginResult ordinal and the bundle
     * carries errcode and description. Messages come from mySendMesssage and from the delayed
     * timeout in mySendTimeoutMessage.
     */
    @SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg) {
    		// A timeout message has no description in its bundle, so description is null for it.
    		LoginResult result = LoginResult.values()[msg.what];
    		int errcode = msg.getData().getInt("errcode");
    		String description = msg.getData().getString("description");
    		if (errcode == 209){
    			isRedirection = true;
    		}
    		logger.error("handleMessage____"+result.name()+":"+errcode+" loginAction is "+String.valueOf(loginAction));
            switch (result) {
            	case LOGOUT_END:
            		// 1126 is the errcode only the delayed timeout message carries. For logout it
            		// is rewritten to 1124 before being reported.
            		if (errcode == 1126){
            			errcode = 1124;
            		}
            		// Removes any other queued LOGOUT_END, so a second one cannot reach the caller
            		// after this one.
            		this.removeMessages(LoginResult.LOGOUT_END.ordinal());
    	            // A disconnect task still running when its result message is handled is
    	            // cancelled. Because AsyncTask.cancel skips onPostExecute, the state is set to
    	            // LOGIN_DISCONNECT_ERROR here instead.
    	            if (disconnectAsyncTask != null) {
    	                if (disconnectAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
    	                	logger.error(" call disconnectAsyncTask.cancel");
    	                	disconnectAsyncTask.cancel(true);
    	                	disconnectAsyncTask = null;
    	                	loginStateSelect = LoginStateSelect.LOGIN_DISCONNECT_ERROR;
    	                }
    	            }
            		// The caller is told only if it is still waiting on a disconnect. Resetting
            		// loginAction first makes any later LOGOUT_END fall into the else branch and
            		// only be logged.
            		if (loginAction == LoginAction.DISCONNECT_ACTION) {
        				loginAction = LoginAction.INVALID_ACTION;
            			if (resultCallBack != null){
                   			resultCallBack.call(LoginResult.LOGOUT_END, errcode, description);
            			}
            			else{
                    		logger.error("resultCallBack is null");
            			}
        			}
        			else{
                		logger.error("loginAction is invalid__"+String.valueOf(loginAction));
        			}
            		break;
                case LOGIN_END:{
            		// Same timeout rewrite as for logout, but to 1125.
            		if (errcode == 1126){
            			errcode = 1125;
            		}
            		this.removeMessages(LoginResult.LOGIN_END.ordinal());
    	            // Mirrors the logout case. A running connect is cancelled and the state is set
    	            // to LOGIN_CONNECT_ERROR, so the next connect() goes through find first.
    	            if (connectAsyncTask != null) {
    	                if (connectAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
    	                	logger.error(" call connectAsyncTask.cancel");
    	                	connectAsyncTask.cancel(true);
    	                	connectAsyncTask = null;
    	                	loginStateSelect = LoginStateSelect.LOGIN_CONNECT_ERROR;
    	                }
    	            }
        			if (loginAction == LoginAction.CONNECT_ACTION) {
                		loginAction = LoginAction.INVALID_ACTION;
        				if (resultCallBack != null) {
                            resultCallBack.call(LoginResult.LOGIN_END, errcode, description);
        				}
        				else{
                    		logger.error("resultCallBack is null");
        				}
        			}
        			else{
                		logger.error("loginAction is invalid__"+String.valueOf(loginAction));
        			}
                    break;
                }
                // The isOnline timeout and the real answer race here under the same what code.
                // Whichever arrives first removes the other from the queue and resets loginAction.
                // If a find is still running (timeout first), it is cancelled together with any
                // FIND_END it has already queued, so no second answer is produced.
                case IS_ONLINE_END:
            		this.removeMessages(LoginResult.IS_ONLINE_END.ordinal());
    	            if (findAsyncTask != null) {
    	                if (findAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
    	                	logger.error(" call findAsyncTask.cancel");
                        	findAsyncTask.cancel(true);
                        	findAsyncTask = null;
       	            		this.removeMessages(LoginResult.FIND_END.ordinal());
    	                }
    	            }
    	            // No callback is made when the action has changed meanwhile, for example when
    	            // connect() replaced the isOnline request.
    	            if (loginAction == LoginAction.IS_ONLINE_ACTION){
                		loginAction = LoginAction.INVALID_ACTION;
                		if (resultCallBack != null){
                   			resultCallBack.call(LoginResult.IS_ONLINE_END, errcode, description);
                			}
    	            }
                    break;
                case FIND_END:
            		// Removes duplicate FIND_END messages. A find that is still running is
            		// cancelled, which can happen when FIND_END comes from find()'s immediate 1099
            		// reply or from runStateCallBack's path.
            		this.removeMessages(LoginResult.FIND_END.ordinal());
    	            if (findAsyncTask != null) {
    	                if (findAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
    	                	logger.error(" call findAsyncTask.cancel");
                        	findAsyncTask.cancel(true);
                        	findAsyncTask = null;
    	                }
    	            }
        			switch(loginAction){
                        case CONNECT_ACTION:
                            // During a connect, a successful find means the server already has the
                            // session, so LOGIN_END 0 is posted without a connect call. Any
                            // failure code starts a real ConnectAsyncTask.
                            if (errcode == 0) {
                                mySendMesssage(LoginResult.LOGIN_END,0, "");
                            }
                            else{
               	            	logger.error("call connectAsyncTask,loginStateSelect is "+String.valueOf(loginStateSelect));
                        		loginStateSelect = LoginStateSelect.LOGIN_CONNECTING;
                                connectAsyncTask = new ConnectAsyncTask();
                                connectAsyncTask.execute();
                            }
                            break;
                        case DISCONNECT_ACTION:
                           // disconnect() was waiting for this find to finish. Called again with
                           // the stored callback, it now starts DisconnectAsyncTask unless the
                           // state is already LOGIN_DISCONNECT_SUCCESS or LOGIN_DISCONNECTING.
                           disconnect(resultCallBack);
                            break;
                        case IS_ONLINE_ACTION:
                            // Re-posted as IS_ONLINE_END so the IS_ONLINE_END branch reports it
                            // and clears the pending timeout.
                            mySendMesssage(LoginResult.IS_ONLINE_END, errcode, description);
                            break;
                        case INVALID_ACTION:
                        	// A find with no pending request, such as one started by startBeat or
                        	// keep-alive, reports only to the state listener.
                        	if (sendStateCallBack != null){
	                           	sendStateCallBack.call(LoginResult.FIND_END, errcode, description);
                        	}
                            break;
                        default:
                            break;
                       }
                    break;
            	case UPDATE_VERSION:
            		// sendUpdateCallBack is assigned in checkVersionUpdate before its task starts,
            		// so it is set whenever this message comes from that task.
            		this.removeMessages(LoginResult.UPDATE_VERSION.ordinal());
            		sendUpdateCallBack.call(LoginResult.UPDATE_VERSION, errcode, description);
            		break;
            	// Posted by onTaskException. The find runs on this handler's thread, and on
            	// success it restarts the keep-alive task when keepAliveInterval is still
            	// positive.
            	case KEEP_ALIVE_START:
               		logger.error("KEEP_ALIVE_START, call find");
            		find();
            		break;
            }
    	}
    }
    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread. Since
     * the singleton is built during class initialization, the first thread to touch this class
     * needs a looper.
     */
    Handler myHandler = new MyHandler();
	/**
	 * Only one request is tracked at a time. Each public call overwrites it, and handler branches
	 * check it before reporting so that results for a replaced request are dropped.
	 */
	private enum  LoginAction{
		INVALID_ACTION,
		CONNECT_ACTION,
		DISCONNECT_ACTION,
		IS_ONLINE_ACTION
	}
	
	/**
	 * Declaration order matters: several checks compare ordinals and treat LOGIN_INIT_SUCCESS and
	 * every state after it (connecting, connected, disconnect states) as initialized.
	 */
	private enum  LoginStateSelect{
		LOGIN_INIT,
		LOGIN_INITIALIZING,
		LOGIN_INIT_ERROR,
		LOGIN_INIT_SUCCESS,
		LOGIN_CONNECTING,
		LOGIN_CONNECT_SUCCESS,
		LOGIN_CONNECT_ERROR,
		LOGIN_DISCONNECTING,
		LOGIN_DISCONNECT_SUCCESS,
		LOGIN_DISCONNECT_ERROR
	}
	private LoginStateSelect loginStateSelect = LoginStateSelect.LOGIN_INIT;
	private LoginAction loginAction = LoginAction.INVALID_ACTION;
	
	/**
	 * Ordinals are used as Message.what values and are decoded with values()[what] in
	 * handleMessage, so the two sides stay consistent only while both use this enum.
	 */
	public enum  LoginResult{
		LOGIN_END,
		LOGOUT_END,
		IS_ONLINE_END,
		FIND_END,
		UPDATE_VERSION,
		KEEP_ALIVE_START
	}

	public interface ResultCallBack {
        void call(LoginResult loginResultType,int result,String description);
    }
	/**
	 * Version-check results go to sendUpdateCallBack. Connect, disconnect and isOnline results go
	 * to resultCallBack, which each of those calls replaces.
	 */
	private ResultCallBack sendUpdateCallBack = null;
	private ResultCallBack resultCallBack = null;
	
	/**
	 * Null arguments leave stored values unchanged, which is how every internal caller uses it.
	 * Returns true when an InitAsyncTask was just started (from LOGIN_INIT or a retry after
	 * LOGIN_INIT_ERROR) or is already running; the caller should then wait for
	 * InitAsyncTask.onPostExecute to resume loginAction. Returns false in every later state, and
	 * the caller proceeds itself.
	 */
	public boolean init(String ip,String mac,String username,String password) {
		boolean ret = false;
		if (null != ip)
			setIp(ip);
		if (null != mac)
			setMac(mac);
		if ((null != username)&&(null != password))
			setcredentials(username, password);
		if ((loginStateSelect == LoginStateSelect.LOGIN_INIT)||(loginStateSelect == LoginStateSelect.LOGIN_INIT_ERROR)){
			loginStateSelect = LoginStateSelect.LOGIN_INITIALIZING;
			initAsyncTask = new InitAsyncTask();
			initAsyncTask.execute();
			ret = true;
		}
		else if (loginStateSelect == LoginStateSelect.LOGIN_INITIALIZING){
			ret = true;
		}
		logger.error("init, loginStateSelect is__" +loginStateSelect.name()); 
		return ret;
	}
	/**
	 * Zeroing the interval keeps later connect or find successes from restarting keep-alive. The
	 * running task is stopped only past LOGIN_INIT_SUCCESS, and any exception from that call is
	 * only printed.
	 */
	public void stopBeat() {
		keepAliveInterval = 0;
		if (loginStateSelect.ordinal() > LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()) {
			logger.error("stopBeat call stopUpdateTask");
			try {
				portalManager.stopUpdateTask();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		else{
			logger.error("stopBeat no call stopUpdateTask,loginStateSelect is " + loginStateSelect);
		}
	}
	/**
	 * Stores everything first, then takes one of three paths. If init is pending, InitAsyncTask
	 * will run find because keepAliveInterval is positive and no action is pending. If already
	 * connected, keep-alive starts at once. Otherwise find runs and starts keep-alive on success.
	 * ip must be non-null here.
	 */
	public void startBeat(String ip, String mac, String username, String password,int interval) {
		keepAliveInterval = interval;
		setIp(ip);
		setMac(mac);
		setcredentials(username, password);
		if (init(null, null, null, null)){
			logger.error("startBeat wait, loginStateSelect is LOGIN_INITIALIZING");
		}
		else if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS) {
			if (keepAliveInterval > 0){
				logger.error("startBeat ok, call startUpdateTask");
				portalManager.startUpdateTask(curSession.getId(), keepAliveInterval, androidClient);
			}
		}
		else{
			logger.error("startBeat wait, call find" + ",loginStateSelect is " + loginStateSelect);
			find();
		}
	}
	
	/**
	 * Sets the pending action before init so InitAsyncTask can resume it. The order of checks
	 * decides the path: init pending, connect or find already running, and already connected each
	 * only wait or answer. LOGIN_CONNECT_ERROR verifies with find first, and the FIND_END handler
	 * then connects only if find fails. Every other initialized state starts ConnectAsyncTask
	 * directly.
	 */
	public void connect(int timeout, ResultCallBack callBack) {
		logger.error("enter connect>>>>>>>>");
		timeoutInSeconds = timeout;
		resultCallBack = callBack;
		loginAction = LoginAction.CONNECT_ACTION;
		if (init(null, null, null, null)){
			logger.error("connect wait, loginStateSelect is LOGIN_INITIALIZING");
		}
		else if (loginStateSelect == LoginStateSelect.LOGIN_CONNECTING){
			logger.error("connect wait, loginStateSelect is LOGIN_CONNECTING");
		}
		else if ((null != findAsyncTask)&&(findAsyncTask.getStatus() == AsyncTask.Status.RUNNING)){
			logger.error("connect wait, findAsyncTask is running");
		}
		else if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS) {
			// An existing session is reported as LOGIN_END 0 only while wifi is up; otherwise 1100
			// is reported without contacting the server.
			if (!checkNetwork()) {
				logger.error("connect false, wifiState is false");
				mySendMesssage(LoginResult.LOGIN_END, 1100, "");
			} else {
				logger.error("connect true, LoginStateSelect is LOGIN_CONNECT_SUCCESS");
				mySendMesssage(LoginResult.LOGIN_END, 0, "");
			}
		} else if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_ERROR) {
	       	logger.error("connect wait, LoginStateSelect is LOGIN_CONNECT_ERROR,call find");
			find();
		} else {
			logger.error("connect wait, call connectAsyncTask" + ",loginStateSelect is " + loginStateSelect);
			loginStateSelect = LoginStateSelect.LOGIN_CONNECTING;
			connectAsyncTask = new ConnectAsyncTask();
			connectAsyncTask.execute();
		}
	}

	/**
	 * Unlike connect, this does not call init. A running find only leaves DISCONNECT_ACTION
	 * recorded, and the FIND_END handler re-enters disconnect when that find ends.
	 */
	public void disconnect(ResultCallBack callBack) {
		logger.error("enter disconnect>>>>>>>>");
		resultCallBack = callBack;
		loginAction = LoginAction.DISCONNECT_ACTION;
		switch (loginStateSelect) {
		case LOGIN_DISCONNECT_SUCCESS:
        	logger.error("disconnect true, loginStateSelect is LOGIN_DISCONNECT_SUCCESS");
			mySendMesssage(LoginResult.LOGOUT_END, 0, "");
			break;
		case LOGIN_DISCONNECTING:
	       	logger.error("disconnect wait, loginStateSelect is LOGIN_DISCONNECTING");
			break;
       	default:
       		if ((null != findAsyncTask)&&(findAsyncTask.getStatus() == AsyncTask.Status.RUNNING)){
    			logger.error("disconnect wait, findAsyncTask is running");
        	}
			else {
		       	logger.error("disconnect wait, call disconnectAsyncTask, loginStateSelect is " + loginStateSelect);
				loginStateSelect = LoginStateSelect.LOGIN_DISCONNECTING;
				disconnectAsyncTask = new DisconnectAsyncTask();
				disconnectAsyncTask.execute();
			}
			break;

		}
	}
	/**
	 * Returns false when no wait is needed. A repeat call while one is pending changes nothing and
	 * sends nothing, so the first caller's callback still gets the answer. No network or
	 * LOGIN_DISCONNECT_SUCCESS posts IS_ONLINE_END 1099 at once. When waiting, a delayed 1126
	 * message is queued as the timeout; timeout 10 fires it after 13000 ms unless the real answer
	 * removes it first.
	 */
	public boolean isOnline(int timeout, ResultCallBack callBack){
		boolean isWait = true;
		if (loginAction == LoginAction.IS_ONLINE_ACTION){
			isWait = false;
		}
		else{
			timeoutInSeconds = timeout;
			resultCallBack = callBack;
			loginAction = LoginAction.IS_ONLINE_ACTION;
			if (!checkNetwork()) {
				isWait = false;
			}
			else if (init(null, null, null, null)){
				logger.error("is online wait, loginStateSelect is LOGIN_INITIALIZING");
			}
			else if (loginStateSelect == LoginStateSelect.LOGIN_DISCONNECT_SUCCESS) {
				isWait = false;
			} else {
	        	logger.error("is online wait, call find"+", loginStateSelect is "+loginStateSelect);
	        	find();
			} 
			if (!isWait) {
				logger.error("is online false,loginStateSelect is " + loginStateSelect);
				mySendMesssage(LoginResult.IS_ONLINE_END, 1099, "");
			} 
			else {
				mySendTimeoutMessage(LoginResult.IS_ONLINE_END.ordinal());
			}
		}
		return isWait;
	}
	
	/**
	 * Starting states decide the path. A running find is left alone. LOGIN_INIT, LOGIN_INIT_ERROR
	 * and LOGIN_INITIALIZING make init return true, and isFind defers the find until init ends.
	 * LOGIN_INIT_SUCCESS and later start FindAsyncTask. That leaves only LOGIN_DISCONNECT_SUCCESS
	 * for the immediate FIND_END 1099.
	 */
	public void find() {
		if ((null != findAsyncTask)&&(findAsyncTask.getStatus() == AsyncTask.Status.RUNNING)){
			logger.error("find wait, findAsyncTask is running");
		}
		else if (init(null, null, null, null)){
			isFind = true;
			logger.error("find wait, loginStateSelect is LOGIN_INITIALIZING");
		}
		else if ((loginStateSelect.ordinal() >= LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal())&&
			(loginStateSelect != LoginStateSelect.LOGIN_DISCONNECT_SUCCESS)) {
	       	logger.error("find wait, call findAsyncTask" + "__" + loginStateSelect.name());
			findAsyncTask = new FindAsyncTask();
			findAsyncTask.execute();
		} 
		else {
	       	logger.error("no need to find wait, loginStateSelect is " + loginStateSelect);
			mySendMesssage(LoginResult.FIND_END, 1099, "");
		}
	}
	/**
	 * Results are queued, not handled inline, so they always arrive through handleMessage after
	 * the current call or onPostExecute returns. The enum is sent as its ordinal.
	 */
	private void mySendMesssage(LoginResult result,int errcode,String description){
    	Message message = new Message();
    	message.what = result.ordinal();
    	Bundle bundle = new Bundle();
    	bundle.putInt("errcode", errcode);
    	bundle.putString("description",description);
    	message.setData(bundle);
    	myHandler.sendMessage(message);
	}
	/**
	 * Adds a fixed 3000 ms margin to the caller's timeout and carries errcode 1126, which the
	 * handler rewrites per result type. No description is set.
	 */
	private void mySendTimeoutMessage(int what){
    	Message message = new Message();
    	message.what = what;
    	Bundle bundle = new Bundle();
    	bundle.putInt("errcode", 1126);
    	message.setData(bundle);
    	int tempTime = 3 * 1000;
    	myHandler.sendMessageDelayed(message, timeoutInSeconds*1000+tempTime);
	}
	/**
	 * The first failing check wins: no credentials object gives 1101, a null or empty username
	 * 1102, a null or empty password 1103. Otherwise the result is 0.
	 */
	private ErrorText checkUserCredentials() {
		int result = 0;
		if (credentials == null) {    		
			logger.error("credentials is null");
			result = 1101;
		} else if ((credentials.getUsername() == null)||(credentials.getUsername().isEmpty())) {
			logger.error("credentials.getUsername is invalid__" + credentials.getUsername());
			result = 1102;
		} else if ((credentials.getPassword() == null)||(credentials.getPassword().isEmpty())) {
			logger.error("credentials.getPassword is invalid__" + credentials.getPassword());
			result = 1103;
		}
		return errEntity(result);
	}
	private boolean checkNetwork() {
		if (!wifiState){
			logger.error("checkNetwork,wifiState is false");
		}
		return wifiState;
	}
	private ErrorText checkSystemInformation() {
		int result = 0;
		if (info == null) {
			info = new SystemInformation();
		}
		info.setId(Config.id);
		info.setOs(Config.os);
		info.setVersion(Config.version);
		info.setSharedSecret(Config.sharedSecret);
		if (info == null) {
    		logger.error("checkSystemInformation,info is null");
			result = 1104;
		} else if ((info.getIp() == null)||(info.getIp().equals("0.0.0.0"))) {
    		logger.error("checkSystemInformation,info.getIp() is invalid__"+info.getIp());
			result = 1105;
		} else if (info.getMac() == null) {
    		logger.error("checkSystemInformation,info.getMac() == null");
			result = 1106;
		} else if (info.getSharedSecret() == null) {
    		logger.error("checkSystemInformation,info.getSharedSecret() == null");
			result = 1107;
		} else if (info.getOs() == null) {
    		logger.error("checkSystemInformation,info.getOs() == null");
			result = 1108;
		} else if (info.getId() == null) {
    		logger.error("checkSystemInformation,info.getId() == null");
			result = 1109;
		} else if (info.getVersion() == null) {
    		logger.error("checkSystemInformation,info.getVersion() == null");
			result = 1110;
		}
		return errEntity(result);
	}
	/**
	 * Checks fields in order and returns the first failing code from 1113 to 1118. A port of 0
	 * counts as missing.
	 */
	private ErrorText checkScheme(Scheme scheme) {
		int result = 0;
		if (scheme.getScheme() == null) {
    		logger.error("checkScheme, scheme.getScheme() == null");
			result = 1113;
		} else if (scheme.getHost() == null) {
    		logger.error("checkScheme, scheme.getHost() == null");
			result = 1114;
		} else if (scheme.getServer() == null) {
    		logger.error("checkScheme, scheme.getServer() == null");
			result = 1115;
		} else if (scheme.getPort() == 0) {
    		logger.error("checkScheme, scheme.getPort() == null");
			result = 1116;
		} else if (scheme.getVersion() == null) {
    		logger.error("checkScheme, scheme.getVersion() == null");
			result = 1117;
		} else if (scheme.getUri() == null) {
    		logger.error("checkScheme, scheme.getUri() == null");
			result = 1118;
		}
		return errEntity(result);
	}
	/**
	 * Cached: once a probe succeeds, it returns 0 without network access until isRedirection is
	 * set again. Otherwise it probes a fixed external http URL. A null result gives 1110, and
	 * otherwise the scheme is validated. On success the redirection becomes mRedirection and is
	 * handed to saveCallBack. A PortalException yields its portal error value; any other exception
	 * yields 1119.
	 */
	public ErrorText redirect() {
		ErrorText myError;
		if (!isRedirection) {
			myError = errEntity(0);
		}
		else{
			try {
            	logger.error("RedirectAsyncTask, call WebRedirectionDetector.probeWebRedirect###############");
				WebRedirection redirection = WebRedirectionDetector.probeWebRedirect("http://www.qq.com");
				if (redirection != null) {
					myError = checkScheme(redirection.getScheme());
				} else {
					myError = errEntity(1110);
				}
				if (Integer.parseInt(myError.getCode()) != 0) {
	        		logger.error("RedirectAsyncTask failed, respone is invaild");
				} else {
					isRedirection = false;
					logger.error("RedirectAsyncTask ok, redirection: {}", redirection);	        		
					mRedirection = redirection;
					if (saveCallBack != null) {
						saveCallBack.saveRedirection(mRedirection);
					} else {
	            		logger.warn("RedirectAsyncTask warnning, saveCallBack is null");
					}
				}
			}catch (PortalException e) {
				e.printStackTrace();
	    		PortalError err = e.getPortalError();
				myError = errEntity(err.getValue(),e.getMessage());
	    		logger.error("RedirectAsyncTask failed, PortalException {}", err);
			}catch (Exception e) {
				e.printStackTrace();
				myError = errEntity(1119,e.getMessage());
	    		logger.error("RedirectAsyncTask failed, Exception {}", e.getMessage());
			}
		}
    	return myError;
	}
    
    /**
     * Fallback used when a fresh probe fails. A redirection stored through SaveCallBack is reused,
     * and becomes mRedirection, only if its scheme passes checkScheme. Returns 1110 when nothing
     * usable is stored. Callers go ahead when either this or redirect() returns 0.
     */
    ErrorText  redirect_getlocal() {
    	int errCode = 1110;
        WebRedirection redirection = saveCallBack.getRedirection();
        if (redirection != null) {
            ErrorText checkScheme = checkScheme(redirection.getScheme());
			if (Integer.parseInt(checkScheme.getCode()) == 0) {
				errCode = 0;
				mRedirection = redirection;
			}
		}
        return errEntity(errCode);
    }
	
	/**
	 * Set by find() when it had to wait for init. InitAsyncTask clears it and runs the deferred
	 * find when no other action is pending.
	 */
	boolean isFind = false;
	/**
	 * Kept so that public methods can detect a running task and the handler can cancel one whose
	 * result has already been handled.
	 */
	ConnectAsyncTask connectAsyncTask;
	DisconnectAsyncTask disconnectAsyncTask;
	InitAsyncTask initAsyncTask;
	FindAsyncTask findAsyncTask;
	CheckVersionAsyncTask checkVersionAsyncTask;

	private class InitAsyncTask extends AsyncTask<Object, ErrorText, ErrorText> {
        public InitAsyncTask() {
        }

        @Override
        protected ErrorText doInBackground(Object... params) {
        	ErrorText myError;
            if (!checkNetwork()){
            	myError = errEntity(1100);
            }
            else{
	            try {
	            	myError = checkSystemInformation();
	                if (Integer.parseInt(myError.getCode()) == 0) {
	                	logger.error("InitAsyncTask, start to redirect");
	                    myError = redirect();
						// When the probe fails but the saved redirection works, myError still
						// holds the probe's failure code here, but the builder branch below
						// replaces it, so that failure is not reported.
						if ((Integer.parseInt(myError.getCode()) != 0)&&(Integer.parseInt(redirect_getlocal().getCode()) != 0)) {
							logger.error("InitAsyncTask failed, redirect error");
		                }
	                	else{
			                logger.error("call PortalManager.createBuilder");
			                portalManager = PortalManager.createBuilder() 
			                                .setSystemInformation(info)
			                                .setScheme(mRedirection.getScheme())
			                                .build();
			                if (portalManager == null) {
				           		logger.error("InitAsyncTask failed,portalManager is null");
				                myError = errEntity(1127);
			                }
			                else{
			                	myError = errEntity(0);
			                }
	                	}
	                }
	        	} catch (PortalException e) {
		    		PortalError err = e.getPortalError();
		    		logger.error("InitAsyncTask failed, PortalException__"+err.toString());
		            myError = errEntity(e.getPortalError().getValue(),e.getMessage());
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        		logger.error("InitAsyncTask failed, Exception__"+e.getMessage());
		            myError = errEntity(1120,e.getMessage());
				}
            }
            return myError;
        }

        @Override
        protected void onPostExecute(ErrorText result) {
        	int errCode = Integer.parseInt(result.getCode());
        	String description = result.getText();
        	logger.error("client.init end,result__"+errCode+", loginAction is"+loginAction.name());
        	if (errCode == 0){
        		loginStateSelect = LoginStateSelect.LOGIN_INIT_SUCCESS;
        	}
        	else{
        		loginStateSelect = LoginStateSelect.LOGIN_INIT_ERROR;
        	}
        	switch(loginAction){
            case CONNECT_ACTION:
                if (errCode == 0) {
            		loginStateSelect = LoginStateSelect.LOGIN_CONNECTING;
                    connectAsyncTask = new ConnectAsyncTask();
                    connectAsyncTask.execute();
                }
                else{
                    mySendMesssage(LoginResult.LOGIN_END,errCode, description);			            	
                }
                break;
            case IS_ONLINE_ACTION:
                if (errCode == 0) {
                	logger.error("client.init end,IS_ONLINE_ACTION, call find");
        			find();
                }
                else{
                    mySendMesssage(LoginResult.IS_ONLINE_END, errCode, description);			            	
                }
                break;
            case INVALID_ACTION:
            	if ((errCode == 0)&&((keepAliveInterval > 0)||(isFind))){
            		isFind = false;
                	logger.error("client.init end,INVALID_ACTION, call find");
    				find();
            	}
                break;
            default:
                break;
            }
        }
    }
	
	private class FindAsyncTask extends
            AsyncTask<Object, ErrorText, ErrorText> {

        public FindAsyncTask() {
        	
        }

        @Override
        protected ErrorText doInBackground(Object... params) {
    		ErrorText myError;
    		if  (!checkNetwork()) {
    			myError = errEntity( 1100);
    		} else if (loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()) {
        		logger.error("FindAsyncTask failed, loginStateSelect is invalid__"+String.valueOf(loginStateSelect));
    			myError = errEntity(1127);
    		} else {
            	String contextData = null;
            	if (curSession != null){
            		contextData = curSession.getContext();
            	}
            	if (null == contextData){
            		contextData = saveCallBack.getContext();
            		if (null == contextData){
	        			myError = errEntity( 1099);
	    	    		logger.error("FindAsyncTask failed, contextData is null");
	    	    		return myError;
            		}
            	}
				try {
					myError = redirect();
					if ((Integer.parseInt(myError.getCode())!= 0)&&(Integer.parseInt(redirect_getlocal().getCode()) != 0)) {
						logger.error("FindAsyncTask failed, redirect error");
					}
					else{
						logger.error("FindAsyncTask, call find__"+contextData);
	                    SessionResponse response = portalManager.find(contextData);
	                    if (response != null){
							Session session = response.getSession();
							if (session != null){
								curSession = session;
								loginTime = response.createdAt()- curSession.getStartTime();
	                           logger.error(" find duration__"+loginTime+ " = "+response.createdAt() + " - " + curSession.getStartTime()+" systemtime is "+System.currentTimeMillis());
								// A server start time later than the response time would make the
								// duration negative, so it is clamped to 0.
								if (loginTime < 0 ){
									loginTime = 0;
								}
								myError = errEntity(0);
							}
							else{
								myError = errEntity(1099);
					    		logger.error("FindAsyncTask failed, curSession is null");
					    		}
						}
						else{
							myError = errEntity(1099);
				    		logger.error("FindAsyncTask failed, curSession is null");
						}
					} 
				} catch (PortalException e) {
					PortalError err = e.getPortalError();
	   			 	myError = errEntity(err.getValue(),e.getMessage());
	   		    	logger.error("FindAsyncTask failed, PortalException__"+err);					
				} catch (Exception e) {
					e.printStackTrace();
					myError = errEntity(1123,e.getMessage());
		   		   logger.error("FindAsyncTask failed, Exception__"+e.getMessage());
				}
			}
			return myError;
        }

        @Override
        protected void onPostExecute(ErrorText result) {
        	int errCode = Integer.parseInt(result.getCode());
        	String description = result.getText();
        	logger.error("client.find end,result__"+errCode + " loginAction is " + loginAction.name()+ " loginStateSelect is "+String.valueOf(loginStateSelect));
            if (errCode == 0){
            	loginStateSelect = LoginStateSelect.LOGIN_CONNECT_SUCCESS;
    			if (keepAliveInterval > 0){
                   logger.error("find ok--call startUpdateTask");
    				portalManager.startUpdateTask(curSession.getId(), keepAliveInterval, androidClient);
    			}
            	// Cancelling the previous timer and task first keeps two timers from each adding 1
            	// per second to loginTime.
            	if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer = null;
                }
                if (loginTimerTask != null) {
                    loginTimerTask.cancel();
                    loginTimerTask = null;
                }
                loginTimer = new Timer();
                loginTimerTask = new TimerTask() {
                    public void run() {
                        if (wifiState){
                        	if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS){
                        		loginTime += 1;
                        	}
                        }
                    }
                };

                // First tick after 1000 ms, then one tick every 1000 ms.
                loginTimer.schedule(loginTimerTask, 1000, 1000);
            }
    		else if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS){
            	loginStateSelect = LoginStateSelect.LOGIN_CONNECT_ERROR;
            }
        	mySendMesssage(LoginResult.FIND_END,errCode,description);
        }
    }
	private class ConnectAsyncTask extends
            AsyncTask<Object, ErrorText, ErrorText> {

        public ConnectAsyncTask() {
        }

        @Override
        protected  ErrorText doInBackground(Object... params) {
    		ErrorText myError;
            if  (!checkNetwork()){
            	myError = errEntity( 1100);
            }
            else if ((loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()))  {
        		logger.error("ConnectAsyncTask failed, loginStateSelect is invalid__"+String.valueOf(loginStateSelect));				
        		myError = errEntity(1127);
			} else {
				myError = checkUserCredentials();
				if (Integer.parseInt(myError.getCode()) == 0) {
					myError = redirect();
					if (Integer.parseInt(myError.getCode())!= 0) {
						logger.error("ConnectAsyncTask failed, redirect error");
					} else {
						try {
							logger.error("call client.connect,credentials__"+credentials.getUsername());
							SessionResponse response = portalManager.connect(credentials, mRedirection.getWebRedirectUrl());
							if (response != null) {
								Session session = response.getSession();
								if (session != null) {
									curSession = session;
									String contextData = curSession.getContext();
									saveCallBack.setContext(contextData);
									loginTime = response.createdAt() - curSession.getStartTime();
									logger.error(" connect getContext__"+curSession.getContext());
									logger.error(" connect getId__"+curSession.getId());
	                                logger.error(" connect duration__"+loginTime+ " = "+response.createdAt() + " - " + curSession.getStartTime()+" systemtime is "+System.currentTimeMillis());
									if (loginTime < 0 ){
										loginTime = 0;
									}
									myError = errEntity(0);
								}
								else{      			
						    		logger.error("ConnectAsyncTask failed, session is null");
									myError = errEntity(1128);
								}
							}
							else{      			
					    		logger.error("ConnectAsyncTask failed, session is null");
								myError = errEntity(1128);
							}
				    	} 
				    	catch (PortalException e) {
				    		PortalError err = e.getPortalError();
				    		myError = errEntity(err.getValue(),e.getMessage());
				    		logger.error("ConnectAsyncTask failed, PortalException__"+err.toString());
				    	} 
				    	catch (Exception e) {
				    		e.printStackTrace();
				    		myError = errEntity(1121,e.getMessage());
				    		logger.error("ConnectAsyncTask failed, Exception__"+e.getMessage());
				    	}
						// retry the connect once on 1030/1031
						if ((Integer.parseInt(myError.getCode())== 1030)||(Integer.parseInt(myError.getCode())== 1031)){
							try {
								logger.error("call client.connect2,credentials__"+credentials.getUsername());
								SessionResponse response = portalManager.connect(credentials, mRedirection.getWebRedirectUrl());
								if (response != null) {
									Session session = response.getSession();
									if (session != null) {
										myError = errEntity(0);
				      		
										curSession = session;
										String contextData = curSession.getContext();
										saveCallBack.setContext(contextData);
										loginTime = response.createdAt() - curSession.getStartTime();
										logger.error(" connect getContext__"+curSession.getContext());
										logger.error(" connect getId__"+curSession.getId());
		                                logger.error(" connect duration__"+loginTime+ " = "+response.createdAt() + " - " + curSession.getStartTime()+" system time is "+System.currentTimeMillis());
										if (loginTime < 0 ){
											loginTime = 0;
										}
									}
									else{							      			
								    		logger.error("ConnectAsyncTask failed, session is null");
											myError = errEntity(1128);
									}
								}
								else{							      			
							    		logger.error("ConnectAsyncTask failed, session is null");
										myError = errEntity(1128);
								}
					    	} 
					    	catch (PortalException e) {
					    		PortalError err = e.getPortalError();
					    		myError = errEntity(err.getValue(),e.getMessage());
					    		logger.error("ConnectAsyncTask failed, PortalException__"+err.toString());
					    	} 
					    	catch (Exception e) {
					    		e.printStackTrace();
					    		myError = errEntity(1121,e.getMessage());
					    		logger.error("ConnectAsyncTask failed, Exception__"+e.getMessage());
					    	}
						}
						// still failing: look for an existing session instead
						if ((Integer.parseInt(myError.getCode())== 1030)||(Integer.parseInt(myError.getCode())== 1031)){
							try {
								logger.error("call client.find");
								// Passes a null context. On success the code becomes 0, but this
								// context is not stored through setContext. On a null session or
								// an exception, myError keeps the 1030 or 1031 from the retry,
								// because these branches do not assign it.
								SessionResponse response = portalManager.find(null);
								if (response != null){
									Session session = response.getSession();
									if (session != null){
										myError = errEntity(0);
      		
										curSession = session;
										loginTime = response.createdAt()- curSession.getStartTime();
			                           logger.error("find duration__"+loginTime+ " = "+response.createdAt() + " - " + curSession.getStartTime()+" systemtime is "+System.currentTimeMillis());
										if (loginTime < 0 ){
											loginTime = 0;
										}
									}
									else{
							    		logger.error("ConnectAsyncTask failed -- FindAsyncTask failed, curSession is null");
									}
								}
								else{
						    		logger.error("ConnectAsyncTask failed -- FindAsyncTask failed, curSession is null");
								}
					    	} 
					    	catch (PortalException e) {
					    		PortalError err = e.getPortalError();
					    		logger.error("ConnectAsyncTask failed -- FindAsyncTask failed, PortalException__"+err);
					    	} 
					    	catch (Exception e) {
					    		e.printStackTrace();
					    		logger.error("ConnectAsyncTask failed -- FindAsyncTask failed, Exception__"+e.getMessage());
					    	}
						}
					}
				}
            }
			return myError;
        }

        @Override
        protected void onPostExecute(ErrorText result) {
        	int errCode = Integer.parseInt(result.getCode());
        	String description = result.getText();
        	logger.error("client.connect end,result__"+errCode+" loginAction is "+loginAction.name());	        	
            if (errCode == 0){
            	loginStateSelect = LoginStateSelect.LOGIN_CONNECT_SUCCESS;
    			if (keepAliveInterval > 0){
                    logger.error("connect ok, call startUpdateTask");
    				portalManager.startUpdateTask(curSession.getId(), keepAliveInterval, androidClient);
    			}
            	if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer = null;
                }
                if (loginTimerTask != null) {
                    loginTimerTask.cancel();
                    loginTimerTask = null;
                }
                loginTimer = new Timer();
                loginTimerTask = new TimerTask() {
                    public void run() {
                        if (wifiState){
                        	if (loginStateSelect == LoginStateSelect.LOGIN_CONNECT_SUCCESS){
                        		loginTime += 1;
                        	}
                        }
                    }
                };
                loginTimer.schedule(loginTimerTask, 1000, 1000);
            }
            else{
            	loginStateSelect = LoginStateSelect.LOGIN_CONNECT_ERROR;
            }
        	mySendMesssage(LoginResult.LOGIN_END,errCode,description);
        }

    }
	private class DisconnectAsyncTask extends AsyncTask<Object, ErrorText, ErrorText> {
        public DisconnectAsyncTask() {
        }

        @Override
        protected ErrorText doInBackground(Object... params) {
        	ErrorText myError;
            if (!checkNetwork()){
            	myError = errEntity(1100);
            }
            else if ((loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal())){
        		logger.error("DisconnectAsyncTask failed, loginStateSelect is invalid__"+String.valueOf(loginStateSelect));				
    			myError = errEntity(1127);
    		} else if (curSession == null) {
	    		logger.error("DisconnectAsyncTask failed, curSession is null");
	    		myError = errEntity(1129);
			} else {
				myError = redirect();
				if ((Integer.parseInt(myError.getCode())!= 0)&&(Integer.parseInt(redirect_getlocal().getCode()) != 0)) {
					logger.error("DisconnectAsyncTask failed, redirect error");
				} else {
			    	try {
	        			logger.error("call client.disconnect,id__"+curSession.getId());
			    		portalManager.disconnect(curSession.getId());
	        			myError = errEntity(0);
				    } catch (PortalException e) {
				    	PortalError err = e.getPortalError();
				    	myError = errEntity(err.getValue(),e.getMessage());
			    		logger.error("DisconnectAsyncTask failed, PortalException__"+err.toString());
				    }
				    catch(Exception e){
				    	e.printStackTrace();
		        		myError = errEntity(1122,e.getMessage());
			    		logger.error("DisconnectAsyncTask failed, Exception__"+e.getMessage());
				    }
			    	if ((Integer.parseInt(myError.getCode())== 1030)||(Integer.parseInt(myError.getCode())== 1031)){
				    	try {
		        			logger.error("call client.disconnect,id__"+curSession.getId());
				    		portalManager.disconnect(curSession.getId());
				    		myError = errEntity(0);
					    } catch (PortalException e) {
					    	PortalError err = e.getPortalError();
					    	myError = errEntity(err.getValue(),e.getMessage());
				    		logger.error("DisconnectAsyncTask failed, PortalException__"+err.toString());
					    }
					    catch(Exception e){
					    	e.printStackTrace();
				    	   logger.error("DisconnectAsyncTask failed, Exception__"+e.getMessage());
					    }
			    	}
	    			if ((Integer.parseInt(myError.getCode())== 121)||(Integer.parseInt(myError.getCode())== 122)){
	    				logger.error("DisconnectAsyncTask ok, server has delete the user");
	    				myError = errEntity(0);
	    			}
				}
			}
			return myError;
        }

        @Override
        protected void onPostExecute(ErrorText result) {
        	int errCode = Integer.parseInt(result.getCode());
        	String description = result.getText();
       	logger.error("client.disconnect end,result__"+errCode+" loginAction is "+loginAction.name());
            if (errCode == 0){
            	loginStateSelect = LoginStateSelect.LOGIN_DISCONNECT_SUCCESS;
            	saveCallBack.setContext(null);
            	curSession = null;
            	if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer = null;
                }
            }
            else{
            	loginStateSelect = LoginStateSelect.LOGIN_DISCONNECT_ERROR;
            }
        	mySendMesssage(LoginResult.LOGOUT_END,errCode,description);

        }
	}

	private class CheckVersionAsyncTask extends AsyncTask<Object, ErrorText, ErrorText> {
        public CheckVersionAsyncTask() {
        }

        @Override
        protected ErrorText doInBackground(Object... params) {
	       ErrorText myError = errEntity( 1099);
            if (checkNetwork()){
		  		if ((loginStateSelect.ordinal() < LoginStateSelect.LOGIN_INIT_SUCCESS.ordinal()))  {
		        		logger.error("CheckVersionAsyncTask failed, loginStateSelect is invalid__"+String.valueOf(loginStateSelect));
		    		} else {
		    			try {
							myError = redirect();
							if ((Integer.parseInt(myError.getCode())!= 0)&&(Integer.parseInt(redirect_getlocal().getCode()) != 0)) {
								logger.error("CheckVersionAsyncTask failed, redirect error");
							}
							else{
		                        AppUpdate appUpdate = portalManager.checkAppUpdate();
		                        if (appUpdate != null){
			        				myError = errEntity(0);
									boolean update = appUpdate.isUpToDate();
									logger.error("CheckVersionAsyncTask ok, update__"+update);
									if (update) {
										newVersion = Config.version;
										myError = errEntity( 1130);
									} else {
										newVersion = appUpdate.getVersion();
										myError = errEntity( 0);
									}
		                        }
		                        else{
		        		    		logger.error("CheckVersionAsyncTask failed, appUpdate is null");
		                        }
							} 
						} catch (PortalException e) {
							PortalError err = e.getPortalError();
							myError = errEntity(err.getValue(),e.getMessage());
			    		logger.error("CheckVersionAsyncTask failed, PortalException Exception__"+e.getMessage());
						} catch (Exception e) {
							e.printStackTrace();
							myError = errEntity(1099,e.getMessage());
			   		  logger.error("CheckVersionAsyncTask failed, Exception__"+e.getMessage());
						}		       	
		    		}
            }
			return myError;
        }

        @Override
        protected void onPostExecute(ErrorText result) {
        	int errCode = Integer.parseInt(result.getCode());
        	String description = result.getText();
        	logger.error("client.checkAppUpdate end,result__"+errCode+" loginAction is "+loginAction.name());
        	mySendMesssage(LoginResult.UPDATE_VERSION, errCode, description);
        }
    }
	
	
	/**
	 * The callback is replaced even when a check is already running, so that running check reports
	 * to the newest callback. It does not call init; before init succeeds, the task reports 1099.
	 */
	public void checkVersionUpdate (ResultCallBack callback){
		sendUpdateCallBack = callback;
		if ((checkVersionAsyncTask != null)&&(checkVersionAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
			logger.error("checkVersionAsyncTask is running");
		}
		else{
			logger.error("call checkVersionAsyncTask__" + loginStateSelect.name());
			checkVersionAsyncTask = new CheckVersionAsyncTask();
			checkVersionAsyncTask.execute();
		}
	}
	
	/**
	 * Start and completion of the keep-alive task need no action; only its exceptions are handled.
	 */
	@Override
	public void onTaskStarted() {
        
    }

    /**
     * Stops the failed keep-alive task, then posts KEEP_ALIVE_START instead of calling find()
     * directly. That way find, and any AsyncTask it starts, is issued from myHandler's thread
     * whatever thread reported the exception.
     */
    @Override
    public void onTaskException(Exception ex) {
    	logger.error("keepliveCallback onTaskException, call stopUpdateTask then call find");
        portalManager.stopUpdateTask();
        mySendMesssage(LoginResult.KEEP_ALIVE_START,0,"");
    }

    @Override
    public void onTaskDone() {
        
    }
	
}
