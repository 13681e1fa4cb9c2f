// Stand-in for Firebase Cloud Messaging, written for this app: the real one isn't served for the
// support-library era. No server is reached; subscriptions are logged, and the task completes on the main thread after the call returns, as with the real SDK.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessagingStandIn";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(final String topic) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
                    source.setException(new IllegalArgumentException("Invalid topic name: " + topic));
                    return;
                }
                Log.i(TAG, "subscribed to topic " + topic);
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}
