/*
 * Implements E2eeTransport by forwarding each call to the matching ApiClient function with the
 * token and role fixed at construction, so one instance serves one chat side; failures from
 * ApiClient propagate unchanged.
 */
package com.zalsavik.android.core.e2ee

import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.ApiError
import com.zalsavik.android.core.net.PublishBundleBody
import com.zalsavik.android.core.net.RemoteBundleWire
import com.zalsavik.android.core.net.RemoteInfoWire

/**
 * Live {@link E2eeTransport} over {@link ApiClient} for one chat `role`.
 */
class ApiE2eeTransport(
    private val token: String,
    private val role: String,
) : E2eeTransport {
    override suspend fun publishBundle(body: PublishBundleBody) {
        ApiClient.publishBundle(token, role, body)
    }

    @Throws(ApiError::class)
    override suspend fun fetchInfo(): RemoteInfoWire? = ApiClient.fetchBundleInfo(token, role)

    override suspend fun fetchBundle(): RemoteBundleWire = ApiClient.fetchBundleConsume(token, role)

    /**
     * Passes the envelope string through unchanged and returns ApiClient.postEnvelope's Int result
     * as is.
     */
    override suspend fun sendEnvelope(envelope: String): Int = ApiClient.postEnvelope(token, role, envelope)
}
