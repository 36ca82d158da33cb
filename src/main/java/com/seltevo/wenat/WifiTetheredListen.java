/*
 * Watches for USB or Bluetooth tethering and, when it finds it, shows a toast and asks the portal
 * client to disconnect, then passes a finished logout on to the CallBack. start() registers a
 * receiver for Bluetooth ACL connections and starts a two-thread scheduled pool that runs
 * UpdateTask at once; the task checks the tethered interfaces and reschedules itself every 5
 * seconds while updateFuture is non-null. The poller and the receiver both post message 1 to
 * tetheringHandler, so the toast and disconnect run on that handler's thread. stop() clears
 * updateFuture, cancels the pending run, shuts the pool down and unregisters the receiver. start()
 * must come before stop(), because stop() uses the executor and future that start() creates.
 */
package com.seltevo.wenat;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiTetheredListen {
    private final Logger logger = LoggerFactory.getLogger(WifiTetheredListen.class);
    private Context mContext;
    private PortalAndroidClient portalAndroidClient;
    private CallBack mCallBack;

    /**
     * The pool, the thread counter and the future are all created in start(), so they are null
     * until start() runs. A null updateFuture means polling is stopped.
     */
    protected ScheduledExecutorService executor;
    private AtomicInteger threadId;
    private AtomicReference<Future<?>> updateFuture;

    /**
     * Only stores its arguments. No receiver or polling is active until start().
     */
    WifiTetheredListen(Context c, PortalAndroidClient pac, CallBack cb) {
        mContext = c;
        portalAndroidClient = pac;
        mCallBack = cb;
    }

    void start() {
        try {
            IntentFilter intent = new IntentFilter();
            intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mContext.registerReceiver(bluetoothReceiver, intent);
            // A registration failure is only logged, and polling below still starts.
            logger.error("registerReceiver bluetoothReceiver ok");
        } catch (Exception ex) {
            logger.error("registerReceiver bluetoothReceiver failed--" + ex.toString());
        }

        threadId = new AtomicInteger(0);
        updateFuture = new AtomicReference<>();
        executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "portal-client-thread-" + threadId.incrementAndGet());
            }
        });

        // updateFuture was just created, so f is null here. The first UpdateTask is therefore
        // always scheduled with no delay, and compareAndSet(null, future) records it.
        Future<?> f = updateFuture.get();
        if (f == null || f.isDone() || f.isCancelled()) {
            updateFuture.compareAndSet(f, executor.schedule(new UpdateTask(5), 0, TimeUnit.SECONDS));
        }
    }

    void stop() {
        // getAndSet(null) takes the pending future and also marks polling as stopped, so an
        // UpdateTask that is already running sees null and does not reschedule itself.
        Future<?> f = updateFuture.getAndSet(null);
        if (f == null || f.isDone()) {
            logger.info("update task not running or already done.");
        } else {
            logger.info("stop update task cancelling");
            f.cancel(true);

        }
        // shutdownNow also drops any rerun that is queued but not yet started.
        executor.shutdownNow();

        try {
            mContext.unregisterReceiver(bluetoothReceiver);
            logger.error("unregisterReceiver bluetoothReceiver ok");
        } catch (Exception ex) {
            logger.error("unregisterReceiver bluetoothReceiver failed--" + ex.toString());
        }
    }

    /**
     * Reschedules itself after each run instead of using a fixed rate, so the interval seconds
     * count from the end of one check to the start of the next.
     */
    class UpdateTask implements Runnable {
        private final Logger logger = LoggerFactory.getLogger(UpdateTask.class);
        final int interval;

        UpdateTask(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            try {
                // Polling does not stop when tethering is found. While tethering lasts, message 1
                // is posted again every interval.
                if (getUsbTethered()) {
                    logger.error("Battery=====call client.disconnect");
                    Message msg = new Message();
                    msg.what = 1;
                    tetheringHandler.sendMessage(msg);
                }
                // schedule() runs before compareAndSet. If stop() has already shut the pool,
                // schedule throws RejectedExecutionException, which the catch below logs.
                Future<?> f = updateFuture.get();
                if (f != null) {
                    updateFuture.compareAndSet(f, executor.schedule(this, interval, TimeUnit.SECONDS));
                }
            } catch (Exception e) {
                logger.error("update error", e);
            }
        }
    }


    /**
     * 判断是否处于usb或蓝牙网络共享状态
     */
    public boolean getUsbTethered() {
        try {
            // getTetheredIfaces is a hidden ConnectivityManager method, called through reflection.
            // If the method is missing or not accessible, the catch below makes the result false.
            ConnectivityManager mCm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> ConnectivityManagerClass = mCm.getClass();
            Method method = ConnectivityManagerClass.getMethod("getTetheredIfaces");
            String[] item = (String[]) method.invoke(mCm);

            // Returns on the first match. For example, ["wlan0", "rndis0"] returns true at index
            // 1, while ["wlan0"] alone returns false, because only the USB (rndis0) and Bluetooth
            // PAN (bt-pan) names count.
            for (int i = 0; i < item.length; i++) {
                logger.error("item[i]___" + item[i]);
                if ("rndis0".equals(item[i]) || item[i] == "rndis0") {
                    logger.error("getTetheredIfaces==do usbconnected");
                    return true;
                }
                if ("bt-pan".equals(item[i]) || item[i] == "bt-pan") {
                    logger.error("getTetheredIfaces==do bluetoothconnected");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getTetheredIfaces==Exception__" + e.toString());
        }
        return false;
    }


    /**
     * Invoked when the portal client reports LOGOUT_END after a tethering-triggered disconnect.
     */
    public interface CallBack {
        void call();
    }

    /**
     * Packs the portal client's result into a Message. what is the enum ordinal, and errcode and
     * description go into the data Bundle. The result is then handled on myHandler's thread and
     * not on the caller's thread.
     */
    public PortalAndroidClient.ResultCallBack callback = new PortalAndroidClient.ResultCallBack() {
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


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. Only
     * LOGOUT_END has an effect; every other result is logged and ignored.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Turns the ordinal back into the enum, so it relies on what always being set from
            // LoginResult.ordinal().
            PortalAndroidClient.LoginResult logResult = PortalAndroidClient.LoginResult.values()[msg.what];
            int errorCode = msg.getData().getInt("errcode");
            logger.error("handleMessage____" + logResult.name() + ":" + errorCode);
            switch (logResult) {
                case LOGOUT_END:
                    if (mCallBack != null) {
                        mCallBack.call();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    Handler tetheringHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(mContext.getApplicationContext(), "禁止网络共享，请重新登录！", Toast.LENGTH_LONG).show();
                    // The outcome of disconnect comes back through callback, then myHandler, then
                    // mCallBack.
                    portalAndroidClient.disconnect(callback);
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Any Bluetooth ACL connection, to any device, triggers the same disconnect path as detected
     * tethering, without checking the interface list.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.error("bluetoothReceiver___" + action);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                logger.error("Battery==bluetoothReceiver===call client.disconnect");
                Message msg = new Message();
                msg.what = 1;
                tetheringHandler.sendMessage(msg);
            }
        }
    };
}
