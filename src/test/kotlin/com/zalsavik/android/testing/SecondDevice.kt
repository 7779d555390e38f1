package com.zalsavik.android.testing

import android.content.Context
import com.zalsavik.android.core.e2ee.SignalStore
import com.zalsavik.android.core.storage.SecureStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The other phone of a test: the app's own Signal identity on its own SecureStore file, and a scope for its
 * sessions. [close] cancels everything started on the scope.
 */
class SecondDevice(context: Context, file: String = "second_device") {
    val store: SignalStore = SignalStore.loadOrCreate(SecureStore(context, file))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun close() = scope.cancel()
}
