/*
 * Exposes Android device services to a Unity caller through string commands: clipboard access,
 * opening links and apps, installing APKs, sharing text or images, and reading VPN, time zone,
 * language and auto-time state. The handle method is the single entry point; it matches the method
 * name, parses the data string when needed, calls one of the public helpers, and returns a string
 * result or defers to the base class. The loadingDialog field is the only state shared between
 * calls, so showLoading and dismissLoading must be paired.
 */
package com.garnoro.unity.plugin;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础组件，支持 剪贴板 获取、设置；打开网页
 */
public class BasicPlugin extends PluginBase {

    /**
     * Holds the dialog shown by showLoading; it is non-null only while a dialog is showing, which
     * is what stops a second dialog from being created.
     */
    private Dialog loadingDialog;

    public BasicPlugin() {
    }

    /**
     * Returns the text of the first item of the primary clip; when there is no clip or it has no
     * items, it falls back to the older getText call on the clipboard.
     */
    public String getClipData() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence text = clip.getItemAt(0).getText();
            return text == null ? null : text.toString();
        }
        //noinspection deprecation
        return (String) clipboard.getText();
    }

    public void setClipData(String data) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The empty label is passed because only the plain text matters to the reader of the clip.
        ClipData clip = ClipData.newPlainText("", data);
        clipboard.setPrimaryClip(clip);
    }

    public void openURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Links whose host is play.google.com, compared without case, are pinned to the store
        // package so they open there rather than in a browser chooser.
        if ("play.google.com".equalsIgnoreCase(uri.getHost())) {
            intent.setPackage("com.android.vending");
        }
        getActivity().startActivity(intent);
    }

    /**
     * Tries the package's launch intent first; when the package has no launcher entry, packageName
     * is parsed as a URI and opened with ACTION_VIEW, so a deep link can be passed in the same
     * parameter.
     */
    public void openApp(String packageName, HashMap<String, String> args) {
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(packageName));
        }
        if (args != null) {
            for (Map.Entry<String, String> entry : args.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        // A missing handler is caught and printed, so the command silently does nothing instead of
        // throwing back to the caller.
        try {
            getActivity().startActivity(intent);
        } catch (Exception e) {
            System.out.println("Not found activity to handle the intent");
        }
    }

    /**
     * Answers "1" or "0" as a string; before Android O there was no per-app install permission, so
     * "1" is returned there.
     */
    public String canInstallApk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getActivity().getPackageManager().canRequestPackageInstalls() ? "1" : "0";
        }
        return "1";
    }

    public void startInstallPermissionSetting() {
        Uri selfPackageUri = Uri.parse("package:" + getActivity().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, selfPackageUri);
        getActivity().startActivity(intent);
    }

    public void installApk(String fileLocation) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N on, the APK is passed as a content URI, so the installer needs read and
        // write grants on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(getUri(new File(fileLocation)), "application/vnd.android.package-archive");
        getActivity().startActivity(intent);
    }

    /**
     * On Android N and later, FileProvider builds a content URI with the authority packageName +
     * ".fileprovider"; getUriForFile throws IllegalArgumentException if the file is outside the
     * paths configured for that authority. Older versions use a plain file URI.
     */
    private Uri getUri(File file) {
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //☆☆☆☆☆☆核心是这里，设置Uri☆☆☆☆☆☆//
            contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
        } else {
            contentUri = Uri.fromFile(file);
        }
        return contentUri;
    }

    /**
     * Returns "1" when any interface that is up and has an address is named tun0 or ppp0, and "0"
     * otherwise, including when listing interfaces fails.
     */
    public String getVpnStatus() {
        String result = "0";
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().isEmpty()) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        result = "1";
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", tz.getID());
            jsonObject.put("name", tz.getDisplayName(false, TimeZone.SHORT));
            // The raw offset is in milliseconds and leaves out daylight saving; for a zone at
            // UTC+8 it is 28800000.
            jsonObject.put("offset", tz.getRawOffset());
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty string, not JSON, signals failure here.
            return "";
        }
        return jsonObject.toString();
    }

    public String getLanguage() {
        Locale locale = Locale.getDefault();
        JSONObject jsonObject = new JSONObject();
        try {
            // Produces JSON such as {"language":"zh","country":"CN"}; on a JSON error the partly
            // filled object is still returned.
            jsonObject.put("language", locale.getLanguage());
            jsonObject.put("country", locale.getCountry());
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonObject.toString();
        }
        return jsonObject.toString();
    }

    /**
     * Creates and shows a dialog only when none is showing, so repeated calls have no effect until
     * dismissLoading clears the field.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = SimpleProgressDialog.makeDialog(getActivity());
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showSendText(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // A null title lets the system chooser use its default heading.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        getActivity().startActivity(shareIntent);
    }

    public void showSendImage(String jpgLocation) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getUri(new File(jpgLocation)));
        // The read grant lets the receiving app open the content URI built by getUri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");
        getActivity().startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Expects JSON like {"type":0,"data":"..."}; a missing or 0 type shares data as text, and any
     * other value treats data as an image file path. A missing data key becomes an empty string.
     */
    public void showSend(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int type = jsonObject.optInt("type", 0);
            String data = jsonObject.optString("data");
            if (type == 0) {
                showSendText(data);
            } else {
                showSendImage(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isDateTimeAuto() {
        try {
            // A SettingNotFoundException is printed and the method answers false.
            int result = Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.AUTO_TIME);
            return result > 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps the most recent non-null callback for each method name; a later call with the same
     * name replaces the earlier one.
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<>();

    @Override
    public String handle(String method, String data, UnityCallback callback) {
        if (callback != null) {
            callbacks.put(method, callback);
        }
        if ("getClipData".equals(method)) {
            return getClipData();
        } else if ("setClipData".equals(method)) {
            setClipData(data);
        } else if ("openURL".equals(method)) {
            openURL(data);
        } else if ("openApp".equals(method)) {
            try {
                // openApp data is JSON of the form {"url":"...","args":[["key","value"],...]};
                // entries that are not two-element arrays are skipped, and a later duplicate key
                // overwrites an earlier one.
                JSONObject json = new JSONObject(data);
                String url = json.optString("url");
                JSONArray args = json.optJSONArray("args");
                HashMap<String, String> argsMaps = new HashMap<>();
                if (args != null && args.length() > 0) {
                    for (int i = 0; i < args.length(); i++) {
                        JSONArray arg = args.optJSONArray(i);
                        if (arg != null && arg.length() == 2) {
                            argsMaps.put(arg.getString(0), arg.getString(1));
                        }
                    }
                }
                openApp(url, argsMaps);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("installApk".equals(method)) {
            installApk(data);
        } else if ("getVpnStatus".equals(method)) {
            return getVpnStatus();
        } else if ("getTimeZone".equals(method)) {
            return getTimeZone();
        } else if ("getLanguage".equals(method)) {
            return getLanguage();
        } else if ("showLoading".equals(method)) {
            showLoading();
        } else if ("dismissLoading".equals(method)) {
            dismissLoading();
        } else if ("canInstallApk".equals(method)) {
            return canInstallApk();
        } else if ("startInstallPermissionSetting".equals(method)) {
            startInstallPermissionSetting();
        } else if ("openSend".equals(method)) {
            showSend(data);
        } else if ("isDateTimeAuto".equals(method)) {
            return isDateTimeAuto() + "";
        }
        return super.handle(method, data, callback);
    }

    @Override
    public String pluginName() {
        // Returns "BasicPlugin", the simple class name.
        return BasicPlugin.class.getSimpleName();
    }
}
