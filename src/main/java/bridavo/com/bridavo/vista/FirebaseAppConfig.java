/*
 * Runs once when the app process starts, before any activity. It turns on offline disk persistence
 * for the Firebase Realtime Database, then registers two notification channels whose ids are the
 * public constants that notification code posts to. Persistence has to be set before the database
 * instance is used for anything else, which is why it is the first step in onCreate.
 */
package bridavo.com.bridavo.vista;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseAppConfig extends Application {

    public static final String CHANNEL_1_ID = "channel1";
    public static final String CHANNEL_2_ID = "channel2";

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        createNotificationChannels();

    }

    private void createNotificationChannels() {

        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {

                NotificationChannel channel1 = new NotificationChannel(
                        CHANNEL_1_ID,
                        "Channel 1",
                        NotificationManager.IMPORTANCE_MIN
                );

                channel1.setLightColor(Color.GREEN);
                // Times in milliseconds, alternating wait and vibrate: no wait, vibrate 100, pause
                // 200, vibrate 400, pause 500.
                channel1.setVibrationPattern(new long[]{0, 100L, 200L, 400L, 500L});


                NotificationChannel channel2 = new NotificationChannel(
                        CHANNEL_2_ID,
                        " Channel 2",
                        NotificationManager.IMPORTANCE_LOW
                );

                channel2.setLightColor(Color.YELLOW);
                channel2.setVibrationPattern(new long[]{0, 300L, 200L, 200L, 500L});


                NotificationManager manager = getSystemService(NotificationManager.class);
                // Registering an id that already exists creates no duplicate channel, so running
                // this on every start is harmless.
                manager.createNotificationChannel(channel1);
                manager.createNotificationChannel(channel2);

                
            }catch (NullPointerException e){
                e.getMessage();
                e.getStackTrace();
            }
        }
    }
}
