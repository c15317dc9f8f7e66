package com.talmeza.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for registering the RwSyncAdapter with the system.
 *
 */
public class RwSyncService extends Service
{

    // Storage for an instance of the sync adapter
    private static RwSyncAdapter syncAdapter = null;

    // Object to use as a thread-safe lock
    private static final Object lock = new Object();

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate()
    {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (lock)
        {
            // Only the first onCreate builds the adapter; later service instances reuse the static
            // one, so every bind gets the same adapter.
            if (syncAdapter == null)
            {
                syncAdapter = new RwSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Relies on onCreate having run first, as it does before onBind in the service lifecycle.
        return syncAdapter.getSyncAdapterBinder();
    }


}
