/*
 * Base Application class for the app. It keeps a static reference to the running instance, leaves
 * the database and application folder to subclasses, and registers the default notification
 * channel at startup.
 */
package sk.jaltara.kims.data;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class KimsDatabaseApplication extends Application {
    public static final String CHANNEL_ID = "KIMS_notifications";
    private static final String CHANNEL_NAME = "KIMS notifications";
    private static final String CHANNEL_DESCRIPTION = "Default notification channel for KIMS app";

    private static KimsDatabaseApplication currentApplication;
    private static Object syncRoot = new Object();


    /**
     * Returns null until initializeApplication has been called.
     */
    public static KimsDatabaseApplication getCurrentApplication(){
        return currentApplication;
    }

    public static void initializeApplication(KimsDatabaseApplication app_){
        synchronized (syncRoot){
            currentApplication = app_;
        }
    }

    public abstract KimsDatabase getDatabase();

    public abstract String getApplicationFolder();

    @Override
    public void onCreate() {
        super.onCreate();
        initializeApplication(this);

        // Notifications posted with CHANNEL_ID rely on this channel being registered here in
        // onCreate.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(CHANNEL_DESCRIPTION);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

    }
}
