package com.zalsavik.android.core.e2ee

import android.content.Context
import com.zalsavik.android.core.storage.SecureStore

/**
 * Process-wide singleton holder for the device's {@link SignalStore}, loaded or created on first use.
 */
object DeviceStore {
    @Volatile
    private var instance: SignalStore? = null

    fun get(context: Context): SignalStore {
        instance?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two threads racing past the first check create only
            // one store.
            instance?.let { return it }
            // The application context keeps the singleton from holding an activity alive.
            val created = SignalStore.loadOrCreate(SecureStore(context.applicationContext))
            instance = created
            return created
        }
    }
}
