/*
 * Reads the advertising id and the limit-ad-tracking flag by binding to a Play services service
 * and sending raw binder transactions. getAdvertisingIdInfo binds, then waits on the connection's
 * one-slot queue for the binder that the connection callback hands over. It runs the two reads in
 * order on that binder and unbinds in every case. Each read writes the interface token, calls
 * transact, rethrows any exception the service wrote, and then reads the reply.
 */
package com.garnoro.unity.plugin.googlesignin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Fallback for the advertising id when the Play services client fails: binds to Play services'
 * advertising-id service directly and reads the id through its binder interface.
 */
public class AdvertiseClient {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * The id read uses the first transaction code and the flag read uses the next one; both must
     * match the service's interface.
     */
    private static final int TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING = IBinder.FIRST_CALL_TRANSACTION + 1;
    /**
     * Upper bound for the wait in getBinder; when it passes, the call fails with IOException.
     */
    private static final long BIND_TIMEOUT_SECONDS = 10;

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Blocks until the service answers, so it must run off the main thread; throws when no service
     * binds or answers.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Connection callbacks arrive on the main thread, so blocking that thread in getBinder
        // would keep the queue empty until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        AdvertisingConnection connection = new AdvertisingConnection();
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        // A false result means nothing was bound, so this throws before the try block that
        // unbinds.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services connection failed");
        }
        try {
            IBinder binder = connection.getBinder();
            return new AdInfo(readId(binder), readLimitAdTracking(binder));
        } finally {
            context.unbindService(connection);
        }
    }

    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply, so readString
            // runs only on a successful call.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // After the token, the request carries the int 1 as its argument; a nonzero reply int
            // means tracking is limited.
            data.writeInt(1);
            binder.transact(TRANSACTION_IS_LIMIT_AD_TRACKING, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static final class AdvertisingConnection implements ServiceConnection {
        /**
         * Capacity 1 makes offer drop any later binder, for example one from a reconnect, instead
         * of blocking the main-thread callback.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder is never queued, so in that case getBinder waits until the timeout.
            if (service != null) {
                queue.offer(service);
            }
        }

        /**
         * A disconnect is ignored; a binder that was already taken stays in use.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        IBinder getBinder() throws Exception {
            // poll returns null once the 10 seconds pass, and that null becomes an IOException.
            IBinder binder = queue.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            return binder;
        }
    }
}
