/*
 * Stand-in: takes the place of the VPN client library's VpnStateService. It holds the state of the
 * stand-in engine (CharonVpnService) and tells listeners of changes; no IKE daemon is behind it.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service that reports the VPN state. State, error and listeners are static, so they are
 * read without a bound instance and set by CharonVpnService.
 */
public class VpnStateService extends Service {
    private static volatile State mState = State.DISABLED;
    private static volatile ErrorState mError = ErrorState.NO_ERROR;
    private static final List<VpnStateListener> mListeners = new CopyOnWriteArrayList<VpnStateListener>();
    private final IBinder mBinder = new LocalBinder();

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * The order matters: VpnController maps ordinals 1..5 to the dialog codes 101..105.
     */
    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Listeners belong to the clients that were bound to this service.
        mListeners.clear();
        super.onDestroy();
    }

    public static State getState() {
        return mState;
    }

    public static ErrorState getErrorState() {
        return mError;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Stops the engine: DISABLED without error, logged to charon.log.
     */
    public void disconnect() {
        CharonVpnService.log(this, "disconnect: disabled");
        setState(State.DISABLED, ErrorState.NO_ERROR);
        stopService(new Intent(this, CharonVpnService.class));
    }

    /**
     * Sets state and error, then tells every listener on the main thread.
     */
    static void setState(State state, ErrorState error) {
        mState = state;
        mError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (VpnStateListener listener : mListeners) {
                    listener.stateChanged();
                }
            }
        });
    }
}
