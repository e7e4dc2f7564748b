// Stands in for Google Play services (see README): only what 002_ble calls, plus
// detectActivity, which stands in for the phone's own activity detection.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests activity updates from Google Play services
 */
public class ActivityRecognitionClient implements GooglePlayServicesClient {

    /**
     * The PendingIntents that get activity updates. Kept by Google Play services, so they outlive
     * the client and its connection.
     */
    private static final List<PendingIntent> updateIntents = new ArrayList<>();

    private final Context context;

    private final ConnectionCallbacks connectionCallbacks;

    private final OnConnectionFailedListener onConnectionFailedListener;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean connected = false;

    public ActivityRecognitionClient(Context context,
                                     ConnectionCallbacks connectionCallbacks,
                                     OnConnectionFailedListener onConnectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.onConnectionFailedListener = onConnectionFailedListener;
    }

    /**
     * Connects later on the main looper, then tells the callbacks
     */
    @Override
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    connected = true;
                    connectionCallbacks.onConnected(null);
                } else {
                    // This result carries no error code or resolution, unlike the real library's,
                    // which tells why connecting failed.
                    onConnectionFailedListener.onConnectionFailed(new ConnectionResult());
                }
            }
        });
    }

    /**
     * Ends the connection, or drops one not yet made; the callbacks are not told
     */
    @Override
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends activity updates to the PendingIntent. The interval is left to the detection, here
     * {@link #detectActivity}.
     */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        // The interval is ignored and no connection is required here, unlike the real client,
        // which throws when called before onConnected.
        if (!updateIntents.contains(callbackIntent)) {
            updateIntents.add(callbackIntent);
        }
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        updateIntents.remove(callbackIntent);
    }

    /**
     * Stands in for the phone's activity detection: sends the activity, as an
     * {@link ActivityRecognitionResult}, to every PendingIntent that gets updates
     *
     * @param context the context to send with
     * @param activity the activity detected
     */
    public static void detectActivity(Context context, DetectedActivity activity) throws PendingIntent.CanceledException {
        for (PendingIntent intent : new ArrayList<>(updateIntents)) {
            intent.send(context, 0, new ActivityRecognitionResult(activity).toIntent());
        }
    }
}
