/*
 * Runs the app's ApiClient against the in-process backend, started once before the class's tests.
 * It checks how an HTTP error maps onto ApiError, and how a new chat session answers before and
 * after a peer joins.
 */
package com.zalsavik.android.core.net

import com.zalsavik.backend.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test

/** The app's own ApiClient against the backend replacement. */
class ApiClientTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { StubBackend.ensureStarted() }
    }

    @Test
    fun apiErrorCarriesTheServersDetailAndStatus() = runBlocking {
        try {
            ApiClient.resolveOtp("Z0000")
            fail("an unknown code resolved")
        } catch (e: ApiError) {
            // The backend answers an unknown code with 404; message carries the server's detail,
            // while userMessage holds the text shown to the user.
            assertEquals(404, e.status)
            assertEquals("Code not found", e.message)
            assertEquals("This code is invalid.", e.userMessage)
        }
    }

    @Test
    fun pollAnswersNullUntilSomethingIsNewAndKeyInfoNullUntilPublished() = runBlocking {
        val token = ApiClient.createOtp().otp
        assertEquals(OtpKind.CHAT, ApiClient.resolveOtp(token).kind)
        ApiClient.createSession(token)
        // Right after creation nothing is addressed to the host, so the poll gives null, and the
        // peer has published no keys.
        assertNull(ApiClient.pollNew(token, "host", 0))
        assertNull(ApiClient.fetchBundleInfo(token, "host"))
        ApiClient.joinSession(token, 7)
        // Joining sends the host a "joined" event, so the poll now counts something and that event
        // is the only one.
        assertTrue(ApiClient.pollNew(token, "host", 0)!! > 0)
        assertEquals("joined", ApiClient.fetchEvents(token, "host", 0).events.single().status)
    }
}
