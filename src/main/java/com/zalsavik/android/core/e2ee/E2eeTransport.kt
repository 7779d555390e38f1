package com.zalsavik.android.core.e2ee

import com.zalsavik.android.core.net.ApiError
import com.zalsavik.android.core.net.PublishBundleBody
import com.zalsavik.android.core.net.RemoteBundleWire
import com.zalsavik.android.core.net.RemoteInfoWire

/** The server calls the E2EE engine needs. */
interface E2eeTransport {
    suspend fun publishBundle(body: PublishBundleBody)

    /**
     * Only fetchInfo declares ApiError for Java callers; Kotlin callers must still expect failures
     * from any call. Returns null when the server answers 409 (no remote info yet).
     */
    @Throws(ApiError::class)
    suspend fun fetchInfo(): RemoteInfoWire?

    suspend fun fetchBundle(): RemoteBundleWire

    suspend fun sendEnvelope(envelope: String): Int
}
