/*
 * Runs periodic background work inside a bound service. Watcher binds to the service through the
 * application context; once connected, it starts a daemon thread that repeats cycles. Each cycle
 * collects a thread from every domain service that implements IBackgroundServiceTask, waits for
 * all of them to finish, then sleeps out the rest of a 30-second period. A lock-guarded running
 * flag is the state the loop and stopWatch share, and clearing it ends the loop at its next check.
 */
package com.raltalix.quavovel.application.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.services.IDomainService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BackgroundService extends Service {


    /**
     * onBind hands out this binder, whose getService lets Watcher reach the service instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    private final Object locker = new Object();

    private boolean serviceRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public void startWatch() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is set inside the new thread, so it turns true only once that thread
                // runs.
                setServiceRunning(true);
                watch();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void watch() {

        long threshold = 30 * 1000;

        while(this.isServiceRunning()) {

            long tick = System.currentTimeMillis();

            // The application context must implement IQuavovelContext, or this cast throws and
            // ends the watch thread.
            Collection<IDomainService> domainServiceList = ((IQuavovelContext) this.getApplicationContext()).getDomainServiceList();

            List<Thread> taskList = new ArrayList<Thread>();

            for(IDomainService ds:domainServiceList) {
                if (ds instanceof IBackgroundServiceTask) {
                    // A task returning null adds nothing to wait for; a returned thread that was
                    // never started is not alive, so the loop does not wait on it either.
                    Thread t = ((IBackgroundServiceTask) ds).executeInBackground();
                    if (t!=null) {
                        taskList.add(t);
                    }
                }
            }

            Thread[] availableTasks = new Thread[taskList.size()];
            availableTasks = taskList.toArray(availableTasks);

            boolean wait = true;
            // Polls every 100 ms until no collected thread is alive; with no tasks the loop exits
            // at once.
            while(wait) {
                wait = false;
                for(Thread t:availableTasks) {
                    if (t.isAlive()) {
                        wait = true;
                        break;
                    }
                }
                if  (wait){
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ex) {
                        // nothing
                    }
                }
            }

            tick = System.currentTimeMillis() - tick;

            // Example: tasks finishing after 12 s leave an 18 s sleep, while tasks taking 40 s
            // skip the sleep and the next cycle starts at once.
            if (tick<threshold) {
                try {
                    Thread.sleep(threshold - tick);
                } catch(InterruptedException ex) {
                    // nothing
                }
            }

            // stopWatch therefore takes effect only after the current cycle's tasks and sleep
            // complete.
            if (this.isServiceRunning()==false) {
                break;
            }

        }

    }

    public boolean stopWatch() {
        boolean stopped = false;
        // Returns true only when it changed the flag from running, which is what lets Watcher
        // unbind just once.
        if (serviceRunning) {
            setServiceRunning(false);
            stopped = true;
        }
        return stopped;
    }

    private void setServiceRunning(boolean value) {
        synchronized(locker) {
            this.serviceRunning = value;
        }
    }

    private boolean isServiceRunning() {
        synchronized(locker) {
            return this.serviceRunning;
        }
    }

    private class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    public static class Watcher {

        private BackgroundService backgroundService;
        private ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
                // Each new connection starts another watch thread.
                backgroundService = binder.getService();
                backgroundService.startWatch();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };

        public void startWatch(Context context) {
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, BackgroundService.class);
            // BIND_AUTO_CREATE creates the service if needed; the watch starts in
            // onServiceConnected, not here.
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        public void stopWatch(Context context) {
            // Before the first connection backgroundService is null, so this does nothing and the
            // binding stays in place.
            if (backgroundService!=null) {
                if (backgroundService.stopWatch()) {
                    Context appContext = context.getApplicationContext();
                    appContext.unbindService(this.serviceConnection);
                }
            }
        }

    }

    public static interface IBackgroundServiceTask {
        /**
         * Implementations return a started thread doing the cycle's work, or null when there is
         * nothing to do.
         */
        Thread executeInBackground();
    }

}
