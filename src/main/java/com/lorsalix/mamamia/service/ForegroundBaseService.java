package com.lorsalix.mamamia.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Base class for long-running services. When started, it records itself as the current service and starts
 * a helper service that promotes it to a foreground service. The helper also goes to the foreground with
 * the same notification id and then stops itself.
 */
public abstract class ForegroundBaseService extends Service {

    /**
     * Holds whichever subclass ran onStartCommand last; the helper reads it when it starts, so
     * only that service gets promoted, and nothing is promoted while it is null.
     */
    private static ForegroundBaseService currentService;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        currentService = this;
        // The helper starts asynchronously, so promotion happens after this method returns.
        startService(new Intent(this, ForegroundHelperService.class));
        return START_STICKY;
    }

    public static class ForegroundHelperService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            promoteToForeground(currentService, this);
            return super.onStartCommand(intent, flags, startId);
        }

        private void promoteToForeground(Service service, ForegroundHelperService helper) {
            if (service != null) {
                // Below JELLY_BEAN_MR2 only the service goes to the foreground. From that level
                // on, the helper also takes id 1000 and then stops itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    service.startForeground(1000, new Notification());
                } else {
                    service.startForeground(1000, new Notification());
                    if (helper != null) {
                        helper.startForeground(1000, new Notification());
                        helper.stopSelf();
                    }
                }
            }
        }
    }
}
