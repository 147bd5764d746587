/*
 * Downloads a file (an APK, as the install intent shows) for a Unity caller and reports each stage
 * both as a system notification and as a JSON callback. `handle` parses the command, stores
 * settings and starts a `DownloadThread` on a new thread. The worker reports only by posting
 * `MSG_*` messages to `handler`, which runs the `onDownload*` methods on the main looper.
 * `onDownloadStart` must run first, because it creates `nfm` and `builder`, which the progress,
 * completion and error steps reuse. Every message path in this file posts `MSG_START` before any
 * other message.
 */
package com.garnoro.unity.plugin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载插件
 * +增加下载的通知栏提示
 * 注册，启动下载 startDownload
 */
public class DownloadPlugin extends PluginBase {

    /**
     * The `what` values posted by the worker and dispatched by `handler` to the matching
     * `onDownload*` method.
     */
    public static final int MSG_START = 1;
    public static final int MSG_PROGRESS = 2;
    public static final int MSG_COMPLETED = 3;
    public static final int MSG_ERROR = 4;

    /**
     * Error codes sent in `arg1` of `MSG_ERROR` and passed unchanged to the callback as "code".
     */
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_IO = 2;
    public static final int ERROR_URL = 3;
    public static final int ERROR_CANCEL = 4;

    /**
     * Notification id shared by every download notification, so each notify replaces the previous
     * one.
     */
    public static final int ID = 1;
    public static final String ChannelId = "downloadplugin_channel";

    /**
     * Notification texts. `handle` overwrites `title`, `progressFmt` and `errorText` on each
     * startDownload command, while `completedText` keeps this default.
     */
    private String title = "Update";
    private String progressFmt = "%d%%";
    private String completedText = "Download completed";
    private String errorText = "Download Error";

    /**
     * Full target file path. It is set by `startDownload` before any worker starts and is read
     * again when completion is reported.
     */
    private String downloadPath;
    private DownloadThread downloadThread;
    private NotificationManagerCompat nfm;
    private NotificationCompat.Builder builder;
    private Notification notification;

    /**
     * Callbacks keyed by the command that registered them. `tryCallback` only looks up the one
     * stored under "startDownload".
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<>();

    /**
     * Rebuilds the notification state from scratch, so no content intent or auto-cancel from an
     * earlier download carries over.
     */
    private void onDownloadStart() {
        initNotification();

        nfm.notify(ID, notification);

        Map<String, String> params = new HashMap<>();
        params.put("eventName", "start");
        tryCallback(params);
    }

    /**
     * `total` is the server's content length, which is -1 when the length is unknown. Any value of
     * zero or below shows an indeterminate bar and leaves the content text unchanged.
     */
    private void onDownloadProgress(int downloaded, int total) {
        if (total <= 0) {
            notification = builder.setProgress(0, 0, true).build();
        } else {
            // Multiplies as a long so large files do not overflow int. For example, 30,000,000 ×
            // 100 would exceed `Integer.MAX_VALUE`. Half of 3,000,000 bytes gives 1,500,000 × 100
            // / 3,000,000 = 50, shown as "50%" with the default format.
            int progress = (int) (downloaded * 100L / total);
            notification = builder
                    .setProgress(total, downloaded, false)
                    .setContentText(String.format(progressFmt, progress)).build();
        }

        nfm.notify(ID, notification);

        Map<String, String> params = new HashMap<>();
        params.put("eventName", "progress");
        params.put("downloaded", String.valueOf(downloaded));
        params.put("total", String.valueOf(total));

        tryCallback(params);
    }

    /**
     * Swaps the ongoing notification for a dismissable one that offers to install the file when
     * tapped.
     */
    private void onDownloadCompleted() {
        nfm.cancel(ID);

        builder.setContentText(completedText);

        // This is null when nothing exists at `downloadPath`, and then the notification has no tap
        // action.
        PendingIntent install = getInstallIntent(downloadPath);
        if (install != null) {
            builder.setContentIntent(install);
        }
        builder.setAutoCancel(true);
        builder.setProgress(0, 0, false);
        notification = builder.build();
        nfm.notify(ID, notification);

        Map<String, String> params = new HashMap<>();
        params.put("eventName", "completed");
        params.put("path", downloadPath);

        tryCallback(params);
    }

    /**
     * Clears the progress bar and shows `errorText`, so a failure leaves a dismissable
     * notification rather than a stuck progress bar.
     */
    private void onDownloadError(int code) {
        nfm.cancel(ID);

        notification = builder.setContentText(errorText).setProgress(0, 0, false)
                .setAutoCancel(true).build();
        nfm.notify(ID, notification);

        Map<String, String> params = new HashMap<>();
        params.put("eventName", "error");
        params.put("code", String.valueOf(code));

        tryCallback(params);
    }

    /**
     * Serializes the event map into one JSON object string and sends it to the callback registered
     * by startDownload. Nothing is sent if none was registered. A key that JSON rejects is skipped
     * and the rest are still sent.
     */
    private void tryCallback(Map<String, String> params) {
        UnityCallback callback = callbacks.get("startDownload");
        if (callback != null) {
            JSONObject clientMsg = new JSONObject();
            if (params != null && !params.isEmpty()) {
                Set<Map.Entry<String, String>> entries = params.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    try {
                        clientMsg.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            callback.invoke(clientMsg.toString());
        }
    }

    /**
     * Prefers the public Downloads directory when external storage is mounted and that directory
     * exists or can be created. Otherwise it falls back to the app's internal files directory.
     */
    private String getDownloadPath() {
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir.exists() || dir.mkdirs()) {
                return dir.getAbsolutePath();
            }
        }

        // Both remaining returns yield this same internal path, whether or not `mkdirs` succeeds.
        String path = getActivity().getFilesDir().getAbsolutePath();
        File dir = new File(path);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                return dir.getAbsolutePath();
            }
        }

        return getActivity().getFilesDir().getAbsolutePath();
    }

    private void initDownloadPath(String fileName) {
        downloadPath = getDownloadPath() + "/" + fileName;
    }

    @Override
    public String pluginName() {
        return DownloadPlugin.class.getSimpleName();
    }

    /**
     * Falls back to an empty `ColorDrawable` when the package lookup fails, so the large icon is
     * never null.
     */
    private Drawable getAppIcon() {
        PackageManager pm = getActivity().getPackageManager();
        try {
            return pm.getApplicationIcon(getActivity().getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return new ColorDrawable();
    }

    /**
     * Reuses a `BitmapDrawable`'s own bitmap. Otherwise it renders the drawable onto a new ARGB
     * bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap;
        // A drawable without a positive intrinsic size, such as the `ColorDrawable` fallback, is
        // drawn into a 1×1 bitmap so `createBitmap` gets valid dimensions.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Creates the builder, bound to `ChannelId`, and registers that channel with high importance.
     * Registering an existing channel id again just updates it. `NotificationManagerCompat` skips
     * channel creation on versions without channels.
     */
    @SuppressLint("WrongConstant")
    private void initNotification() {
        nfm = NotificationManagerCompat.from(getActivity());

        // The empty channel id given here is replaced by `setChannelId` below.
        builder = new NotificationCompat.Builder(getActivity(), "");
        builder.setContentTitle(title);
        builder.setLargeIcon(drawableToBitmap(getAppIcon()));
        builder.setSmallIcon(getActivity().getApplicationInfo().icon);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setAutoCancel(false);
        builder.setContentText(title);
        builder.setChannelId(ChannelId);
        builder.setProgress(100, 0, true);

        NotificationChannelCompat.Builder channelBuilder = new NotificationChannelCompat.Builder(
                ChannelId, NotificationManager.IMPORTANCE_HIGH);
        channelBuilder.setName(ChannelId);
        channelBuilder.setLightsEnabled(true);
        channelBuilder.setLightColor(Color.RED);
        channelBuilder.setDescription("download_plugin");

        long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
        channelBuilder.setVibrationPattern(pattern);
        nfm.createNotificationChannel(channelBuilder.build());

        notification = builder.build();
    }

    /**
     * Builds a tap action that opens the system package installer for the downloaded file. On N
     * and later, the read/write grant flags let the installer open the content URI.
     */
    private PendingIntent getInstallIntent(String downloadPath) {
        File file = new File(downloadPath);
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Uri uri = getUri(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Request code 100 and `FLAG_IMMUTABLE` are fixed, so each completion reuses the same
        // `PendingIntent` slot.
        return PendingIntent.getActivity(getActivity(), 100, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * From N onward, a file URI cannot be handed to another app, so a `FileProvider` content URI
     * is used. `FileProvider` throws if no provider with this authority covers the file's
     * directory.
     */
    private Uri getUri(File apkFile) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 加载权限
            String authority = getActivity().getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(getActivity(), authority, apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        return uri;
    }

    /**
     * Opens the system screen where the user allows this app to install unknown apps.
     */
    public void startInstallPermissionSetting() {
        Uri selfPackageUri = Uri.parse("package:" + getActivity().getPackageName());

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, selfPackageUri);
        getActivity().startActivity(intent);
    }

    /**
     * Requests one download, or reuses an already downloaded file that has the same name.
     */
    public void startDownload(String downloadUrl) {

        // Without install permission, it only opens the settings screen and returns. Nothing is
        // downloaded, and the caller has to send startDownload again after the permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getActivity().getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                startInstallPermissionSetting();
                return;
            }
        }

        Uri uri = Uri.parse(downloadUrl);
        // The file name is the URL's last path segment, so the query is not part of it. Two URLs
        // ending in the same segment share one file.
        String fileName = uri.getLastPathSegment();
        initDownloadPath(fileName);

        File file = new File(downloadPath);
        // An existing file counts as complete and skips the network. The worker writes to a
        // `.part` file and only renames it at the end. `MSG_START` is still posted first, because
        // completion needs the builder that start creates.
        if (file.exists()) {
            handler.sendMessage(handler.obtainMessage(MSG_START));
            handler.sendMessage(handler.obtainMessage(MSG_COMPLETED));
            return;
        }

        // The earlier worker stops at its next read and posts `ERROR_CANCEL` through the same
        // handler.
        if (downloadThread != null) {
            downloadThread.cancel();
        }
        downloadThread = new DownloadThread(handler, downloadUrl, downloadPath);
        new Thread(downloadThread).start();
    }

    /**
     * Uses notification id 0, so this test notification does not replace the download notification
     * with `ID` 1.
     */
    public void startNotification() {
        initNotification();
        nfm.notify(0, notification);
    }

    /**
     * Derives the path the same way as `startDownload` and returns it if the file exists, or null
     * otherwise.
     */
    public String hasCacheFile(String url) {
        Uri uri = Uri.parse(url);
        String fileName = uri.getLastPathSegment();
        String path = getDownloadPath() + "/" + fileName;

        File file = new File(path);
        if(file.exists()) {
            return path;
        }
        return null;
    }

    /**
     * A non-null callback is stored under the command name before dispatch. Every command except
     * hasCacheFile then falls through to `super.handle`, whose result is returned.
     */
    @Override
    public String handle(String command, String message, UnityCallback callback) {
        if (callback != null) {
            callbacks.put(command, callback);
        }

        if ("startDownload".equals(command)) {
            try {
                JSONObject params = new JSONObject(message);
                String downloadUrl = params.optString("url", null);

                // A missing "title" or "error_title" becomes an empty string, not the field
                // default. "pfmt" must take exactly one `%d` for the integer percent.
                title = params.optString("title", "");
                progressFmt = params.optString("pfmt", "%d%%");
                errorText = params.optString("error_title", "");

                if (!TextUtils.isEmpty(downloadUrl)) {
                    startDownload(downloadUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("startNotification".equals(command)) {
            startNotification();
        } else if ("hasCacheFile".equals(command)) {
            return hasCacheFile(message);
        }

        return super.handle(command, message, callback);
    }

    /**
     * Bound to the main looper, so notification updates and Unity callbacks always run on the main
     * thread, whatever thread posts the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case DownloadPlugin.MSG_START:
                    onDownloadStart();
                    break;
                case DownloadPlugin.MSG_PROGRESS:
                    onDownloadProgress(msg.arg1, msg.arg2);
                    break;
                case DownloadPlugin.MSG_COMPLETED:
                    onDownloadCompleted();
                    break;
                case DownloadPlugin.MSG_ERROR:
                    onDownloadError(msg.arg1);
                    break;
            }
        }
    };

    /**
     * Streams one URL to `savePath` on a background thread and reports only through `handler`
     * messages.
     */
    private static class DownloadThread implements Runnable {

        /**
         * Volatile, so a `cancel()` made on the main thread is seen by the worker's read loop.
         */
        private volatile boolean canceled = false;
        private final Handler handler;
        private final String apkUrl;
        private final String savePath;

        DownloadThread(Handler handler, String apkUrl, String savePath) {
            this.handler = handler;
            this.apkUrl = apkUrl;
            this.savePath = savePath;
        }

        /**
         * Every outcome ends in exactly one `MSG_COMPLETED` or `MSG_ERROR` after the initial
         * `MSG_START`.
         */
        private void downloadFile(final String apkUrl, final String savePath) {
            InputStream is = null;
            FileOutputStream fos = null;
            HttpURLConnection conn = null;

            try {
                // Posted before the URL is parsed, so even a malformed URL produces start followed
                // by an error.
                handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_START));
                // 1.找到安装包下载地址
                URL url = new URL(apkUrl);

                // 3.打开URL地址的链接
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(30000);

                // Any status other than 200, redirects included, is reported as a network error
                // without reading the body.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    //联网失败
                    handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_ERROR, DownloadPlugin.ERROR_NETWORK, 0));
                    return;
                }

                // 4.发起网络请求,根据传入的文件路径+文件名称来创建文件输出流文件指向此文件
                is = conn.getInputStream();
                // Written beside the target and renamed once complete, so an interrupted download
                // never stands at savePath.
                File part = new File(savePath + ".part");
                fos = new FileOutputStream(part, false);

                byte[] buffer = new byte[1024 * 8];
                int len = -1;
                int total = 0;
                // This is -1 when the server sends no length, which `onDownloadProgress` shows as
                // indeterminate.
                int fileLength = conn.getContentLength();
                while ((len = is.read(buffer)) != -1) {
                    // The check runs after a read, so the chunk read when cancel arrives is
                    // dropped. The partial `.part` file stays on disk, and the next run overwrites
                    // it because append is false.
                    if (canceled) {
                        break;
                    }
                    total += len;
                    fos.write(buffer, 0, len);

                    // Posts one progress message per 8 KiB chunk read.
                    handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_PROGRESS, total, fileLength));
                }

                if (canceled) {
                    handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_ERROR, DownloadPlugin.ERROR_CANCEL, 0));
                } else {
                    fos.flush();
                    part.renameTo(new File(savePath));
                    handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_COMPLETED));
                }

            } catch (MalformedURLException e) {
                // These catches have to stay in this order: `MalformedURLException` and
                // `SocketTimeoutException` are both `IOException` subclasses, so catching
                // `IOException` first would turn every failure into `ERROR_IO`.
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_ERROR, DownloadPlugin.ERROR_URL, 0));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_ERROR, DownloadPlugin.ERROR_NETWORK, 0));
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(DownloadPlugin.MSG_ERROR, DownloadPlugin.ERROR_IO, 0));
            } finally {
                // 关闭IO流
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void run() {
            downloadFile(apkUrl, savePath);
        }

        public void cancel(){
            this.canceled = true;
        }
    }
}
