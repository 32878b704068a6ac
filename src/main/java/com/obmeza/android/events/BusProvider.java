package com.obmeza.android.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's single Otto bus. Events may be posted from worker threads (services, upload
 * delegates); they are always delivered on the main thread, where the subscribers update the UI.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    private static final class MainThreadBus extends Bus {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private MainThreadBus() {
            super(ThreadEnforcer.MAIN);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
