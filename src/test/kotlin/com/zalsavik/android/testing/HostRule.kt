package com.zalsavik.android.testing

import com.zalsavik.backend.StubBackend
import com.zalsavik.keystore.FakeAndroidKeyStoreProvider
import org.junit.rules.ExternalResource

/**
 * The host's part before the app starts: the key-store stand-in, and the backend replacement on a loopback port
 * that AppConfig.apiBase is pointed at. Put it outermost (order = 0), before the compose rule launches the activity.
 */
class HostRule : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStoreProvider.install()
        StubBackend.ensureStarted()
    }
}
