/*
 * Reports network signal strength and type to Unity. onCreate fetches the telephony, connectivity
 * and Wi-Fi managers. onResume registers a phone-state listener and a Wi-Fi RSSI broadcast
 * receiver, and onPause removes both. The mobile level is cached from phone-state callbacks; the
 * Wi-Fi level comes from broadcasts or is read from WifiManager on demand. Updates are pushed to
 * the callback stored under "listen" while _listen is true, and "rssi" and "mobileCode" return
 * JSON strings directly.
 */
package com.garnoro.unity.plugin.rssi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.content.PermissionChecker;

import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.util.HashMap;

public class RSSIPlugin extends PluginBase {
    @Override
    public String pluginName() {
        return RSSIPlugin.class.getSimpleName();
    }

    /**
     * Only non-null callbacks are stored; notifyStrength reads the "listen" entry.
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<>();

    /**
     * The receiver is static and reaches the plugin only through the callback that regWifiRssi
     * installs.
     */
    private static class WifiRssiReceiver extends BroadcastReceiver {
        private IStrength _callback;

        public void setStrengthCallback(IStrength callback) {
            _callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // A missing extra reads as 0. With 4 levels calculateSignalLevel returns 0 to 3,
                // so Wi-Fi pushes top out at 3 while mobile levels reach 4.
                int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                int strength = WifiManager.calculateSignalLevel(newRssi, 4);
                if (_callback != null) {
                    _callback.onNewStrength(strength);
                }
            }
        }
    }

    public interface IStrength {
        void onNewStrength(int strength);
    }

    /**
     * Last mobile level, 0 to 4, returned by getStrength when the active network is mobile.
     */
    private int _curMobileStrength = 0;
    /**
     * Gates every push. listen sets it, drop clears it, and regMobileRssi also sets it when
     * phone-state permission is granted.
     */
    private boolean _listen = false;
    private TelephonyManager tm = null;
    private ConnectivityManager cm = null;
    private WifiRssiReceiver _wifiReceiver;
    private WifiManager wm = null;
    private final PhoneStateListener _listener = new PhoneStateListener() {


        @SuppressLint("NewApi")
        @Override
        public void onSignalStrengthChanged(int asu) {
            // On API 23 and later this callback only calls super; the level then comes from
            // onSignalStrengthsChanged.
            super.onSignalStrengthChanged(asu);
            // Below API 23 the GSM asu (0-31, 99 unknown) sets the level. For example, asu 30
            // gives level 4.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 将 asu 值映射为 0-4 级信号强度，4 级最强
                if (asu == 99) {
                    _curMobileStrength = 0;
                } else if (asu >= 12) {
                    _curMobileStrength = 4;
                } else if (asu >= 8) {
                    _curMobileStrength = 3;
                } else if (asu >= 5) {
                    _curMobileStrength = 2;
                } else if (asu >= 3) {
                    _curMobileStrength = 1;
                } else {
                    _curMobileStrength = 0;
                }
                if (_listen) {
                    notifyStrength(_curMobileStrength);
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // This overwrites any asu-derived value whenever both callbacks fire.
            _curMobileStrength = signalStrength.getLevel();
            if (_listen) {
                notifyStrength(_curMobileStrength);
            }
        }


        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            // 不在服务状态时，信号强度置为 0
            int state = serviceState.getState();
            // Any state other than in service zeroes the level. Returning to service does not
            // restore it; the next strength callback does.
            if (state != ServiceState.STATE_IN_SERVICE) {
                _curMobileStrength = 0;
                if (_listen) {
                    notifyStrength(_curMobileStrength);
                }
            }
        }
    };


    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // These managers are used by getNetworkType, getStrength and the register methods, so
        // onCreate must run before any of them.
        tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        regMobileRssi();
        regWifiRssi();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegMobileRssi();
        unRegWifiRssi();
    }

    public void listen() {
        _listen = true;
    }

    public void drop() {
        // Removing the callback and clearing the flag both stop pushes until listen, or a later
        // resume with permission, sets the flag again.
        callbacks.remove("listen");
        _listen = false;
    }

    public String rssi() {
        int strength = getStrength();
        int type = getNetworkType();
        // For example, Wi-Fi at level 3 gives {"strength": 3, "type": 1}.
        return String.format("{\"strength\": %d, \"type\": %d}", strength, type);
    }

    public String mobileCode() {
        // Both values come from the resource configuration, where 0 means undefined.
        int mcc = getActivity().getResources().getConfiguration().mcc;
        int mnc = getActivity().getResources().getConfiguration().mnc;
        return String.format("{\"mcc\":%d, \"mnc\":%d}", mcc, mnc);
    }

    @SuppressLint("MissingPermission")
    public void regWifiRssi(){
        // An existing receiver is reused, but its callback is replaced on every registration.
        if (_wifiReceiver == null) {
            _wifiReceiver = new WifiRssiReceiver();
        }
        _wifiReceiver.setStrengthCallback(new IStrength() {
            @Override
            public void onNewStrength(int strength) {
                if (_listen) {
                    notifyStrength(strength);
                }
            }
        });
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        getActivity().registerReceiver(_wifiReceiver, filter);
    }

    public void unRegWifiRssi() {
        if(_wifiReceiver != null) {
            _wifiReceiver.setStrengthCallback(null);
            getActivity().unregisterReceiver(_wifiReceiver);
            _wifiReceiver = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void regMobileRssi() {
        // Without READ_PHONE_STATE no listener is attached and _listen is left as is, so the
        // cached mobile level keeps its last value, 0 at start.
        int ret = PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
        if (ret != PermissionChecker.PERMISSION_GRANTED) {
            // tips: we have no permission, ignore
        } else {
            tm.listen(_listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_SERVICE_STATE);
            _listen = true;
        }
    }

    public void unRegMobileRssi() {
        // Runs even when regMobileRssi attached nothing.
        tm.listen(_listener, PhoneStateListener.LISTEN_NONE);
    }

    private void notifyStrength(int strength){
        UnityCallback callback = callbacks.get("listen");
        if (callback != null) {
            // The network type is read at push time, not taken from the event that produced the
            // strength.
            callback.invoke(String.format("{\"strength\": %d, \"type\": %d}", strength, this.getNetworkType()));
        }
    }

    public int getNetworkType() {
        // With no active network the type is 0; networks other than Wi-Fi and mobile also map to
        // 0.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return 0;
        }
        int type = ni.getType();
        if (ConnectivityManager.TYPE_WIFI == type) {
            return 1;
        }
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 0;

    }

    @SuppressLint("MissingPermission")
    public int getStrength() {
        int type = getNetworkType();
        // Wi-Fi is polled live from WifiManager, while mobile returns the cached listener value.
        if (type == 1) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                return WifiManager.calculateSignalLevel(wi.getRssi(), 4);
            }
            return 0;
        } else if (type == 2) {
            return _curMobileStrength;
        } else {
            return 0;
        }
    }

    @Override
    public String handle(String method, String arg, UnityCallback callback) {
        // Because null callbacks are skipped, a later call without a callback keeps the earlier
        // one.
        if (callback != null) {
            callbacks.put(method, callback);
        }
        if ("listen".equals(method)) {
            listen();
        } else if ("drop".equals(method)) {
            drop();
        } else if ("rssi".equals(method)) {
            return rssi();
        } else if ("mobileCode".equals(method)) {
            return mobileCode();
        }

        // Every method except rssi and mobileCode ends here, including listen and drop.
        return super.handle(method, arg, callback);
    }
}
