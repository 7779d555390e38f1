/*
 * Drives the running app through the Contacts, Calls and Settings tabs and checks that what is
 * entered survives an activity recreate. restartStores nulls each store's store, prefs and secure
 * fields by reflection, so the next ensure loads them again. peerVoiceCode registers a second
 * device's permanent code with the backend, so it can be saved and dialled. Each test calls start
 * or restart, which reset the stores, advance the Compose clock two seconds and wait for idle
 * before touching the UI.
 */
package com.zalsavik.android

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.chat.ChatHistoryStore
import com.zalsavik.android.core.chat.ChatSettings
import com.zalsavik.android.core.chat.StoredConversation
import com.zalsavik.android.core.chat.StoredMessage
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.core.voice.CoturnAuthMode
import com.zalsavik.android.core.voice.TurnProvider
import com.zalsavik.android.core.voice.TurnSettings
import com.zalsavik.android.testing.HostRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What a fresh process does to the stores: they forget their open files and load them again on the next ensure. */
internal fun restartStores() = listOf(AddressBookStore, CallLogStore, ChatSettings, TurnSettings).forEach { s ->
    s.javaClass.declaredFields.filter { it.name in setOf("store", "prefs", "secure") }
        .forEach { it.isAccessible = true; it.set(s, null) }
}

/** A second device's permanent voice Q-Code, registered with the backend replacement as PotpHost registers its own. */
internal fun peerVoiceCode(): String = Token.generatePotp().also { code ->
    runBlocking { ApiClient.potpRegister(Token.sha256Hex("dev$code"), Token.clientHash(code), Token.clientHash(Token.generatePotp())) }
}

@RunWith(RobolectricTestRunner::class)
class ContactsCallsSettingsTest {
    /**
     * Order 0 makes this rule wrap the activity that the compose rule at order 1 launches.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Resets the stores without relaunching; the activity launched by the rule is already showing,
     * so only the test clock is moved on.
     */
    private fun start() {
        restartStores()
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
    }

    private fun restart() {
        restartStores()
        // Recreating the activity after the reset makes the screens read the stores as a new
        // process would.
        compose.activityRule.scenario.recreate()
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun contactIsSavedListedKeptCalledAndDeleted() {
        start()
        val before = PotpHost.state.value.voice
        PotpHost.register(app)
        // Waits for a new voice registration rather than the object held before, so own is this
        // run's code.
        compose.waitUntil(10_000) { PotpHost.state.value.voice.let { it != null && it !== before } }
        val own = PotpHost.state.value.voice!!.code
        val peer = peerVoiceCode()
        // A permanent chat log entry puts the peer's code on the chat list, which the next line
        // checks.
        CallLogStore.log("chat", "outgoing", peer, null, "answered", permanent = true)
        compose.onNodeWithText(peer).assertExists()

        compose.onNodeWithText("Contacts").performClick()
        // The clickable sibling of the contacts brand title that is not Back; the next line
        // expects it to open the Add contact form.
        compose.onNode(hasClickAction() and hasAnySibling(hasTestTag("brand_contacts")) and !hasContentDescription("Back"))
            .performClick()
        compose.onNodeWithText("Add contact").assertExists()
        val save = compose.onNodeWithText("Save")
        val label = compose.onNodeWithTag("addressBookLabel")
        val code = compose.onNodeWithTag("addressBookCode")
        label.performTextInput("Mum")
        // Own code typed in lower case is still caught, so the own-code check ignores case.
        code.performTextInput(own.lowercase())
        compose.onNodeWithText("You cannot save your own Q-Code.").assertExists()
        save.assertIsNotEnabled()
        // A code other than own that is still not accepted keeps Save disabled.
        code.performTextReplacement("B1234")
        save.assertIsNotEnabled()
        code.performTextReplacement(peer)
        compose.onNodeWithText("You cannot save your own Q-Code.").assertDoesNotExist()
        // A blank label also blocks saving.
        label.performTextReplacement("  ")
        save.assertIsNotEnabled()
        label.performTextReplacement("Mum")
        save.assertIsEnabled().performClick()
        // The new row shows both the label and the code.
        compose.onNodeWithText("Mum").assertExists()
        compose.onNodeWithText(peer).assertExists()

        restart()
        compose.onNodeWithText("Chat").performClick()
        // After restart the chat list shows the saved label in place of the code, so the contact
        // was persisted.
        compose.onNodeWithText("Mum").assertExists()
        compose.onNodeWithText(peer).assertDoesNotExist()
        compose.onNodeWithText("Contacts").performClick()
        compose.onNodeWithText(peer).assertExists()
        // Tapping a contact opens the call screen for its code.
        compose.onNodeWithText("Mum").performClick()
        waitFor("Call $peer")
        compose.onNodeWithContentDescription("Back").performClick()
        // The clickable node beside the label, found in the unmerged tree, is the control that
        // removes the contact, as the checks below show.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Mum")), useUnmergedTree = true).performClick()
        compose.onNodeWithText("No contacts yet").assertExists()
        // The removal also reaches the store.
        assertNull(AddressBookStore.labelFor(peer))
    }

    @Test
    fun callsTabListsVoiceCallsRedialsAndClears() {
        start()
        compose.onNodeWithText("Calls").performClick()
        val peer = peerVoiceCode()
        CallLogStore.finish(CallLogStore.log("voice", "outgoing", peer, "Dad"), "answered", 42)
        // This incoming call carries a peer code; the next one has none and becomes the Unknown
        // caller row.
        CallLogStore.finish(CallLogStore.log("voice", "incoming", "H1111", null, peerCode = "K2222"), "declined", null)
        CallLogStore.finish(CallLogStore.log("voice", "incoming", "H1111", null), "missed", null)
        // A chat entry, which the Calls tab must leave out.
        CallLogStore.log("chat", "outgoing", "L3333", "Chat only", "answered")
        compose.waitForIdle()

        val tops = listOf("Unknown caller", "K2222", "Dad").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Rows run newest first: the last call logged sits at the top and the one to Dad at the
        // bottom.
        assertEquals(tops.sorted(), tops)
        for (s in listOf("↗ 42s", "↙ Declined", "↙ Missed")) compose.onNodeWithText(s).assertExists()
        compose.onNodeWithText("Chat only").assertDoesNotExist()
        // Counts rows whose text looks like a day, month and time stamp: one per voice call, three
        // in all.
        val stamp = SemanticsMatcher("a 'd MMM, HH:mm' stamp") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d{1,2} \\w{3}, \\d{2}:\\d{2}").matches(it.text) }
        }
        compose.onAllNodes(stamp, useUnmergedTree = true).assertCountEquals(3)
        // Unknown caller cannot be redialled and the K2222 row can, matching canDial.
        compose.onNodeWithText("Unknown caller").assertHasNoClickAction()
        compose.onNodeWithText("K2222").assertHasClickAction()

        compose.onNodeWithText("Dad").performClick()
        waitFor("Call $peer")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("No calls yet").assertExists()
        // Voice entries map to "voice", so a result of only L3333 means Clear removed every voice
        // call and kept the chat entry.
        assertEquals(listOf("L3333"), CallLogStore.entries.value.map { if (it.kind == "voice") "voice" else it.code })
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun settingsTabsRetentionAndVoiceRelayAreKept() {
        start()
        val code = "R4444"
        CallLogStore.log("chat", "outgoing", code, null, "answered", permanent = true)
        // A message two days old sits between the one-day and three-day retention choices.
        val twoDaysAgo = System.currentTimeMillis() / 1000.0 - 2 * 86_400
        ChatHistoryStore.restore(StoredConversation(code, twoDaysAgo, listOf(StoredMessage("m1", "in", "hi", twoDaysAgo, "read"))))
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Permanent Q-Codes").assertExists()
        compose.onNodeWithText("Chat history").assertExists()
        compose.onNodeWithText("3 days").performClick().assertIsSelected()
        // At three days the two-day-old message is kept.
        assertTrue(ChatHistoryStore.hasMessages(code))
        compose.onNodeWithText("1 day").performClick().assertIsSelected()
        // Dropping to one day removes it at once, without a restart.
        assertFalse(ChatHistoryStore.hasMessages(code))

        compose.onNodeWithTag("settingsTab_voice").performClick()
        compose.onNodeWithText("Permanent Q-Codes").assertDoesNotExist()
        // The Cloudflare fields are filled first and must survive switching the provider to TURN
        // Server.
        compose.onNodeWithTag("voiceCloudflareKeyId").performScrollTo().performTextReplacement("kid-7")
        compose.onNodeWithTag("voiceCloudflareApiToken").performScrollTo().performTextReplacement("tok-7")
        compose.onNodeWithText("TURN Server").performClick()
        compose.onNodeWithTag("voiceCoturnUrls").performScrollTo().performTextReplacement("turn:relay.test:3478")
        compose.onNodeWithTag("voiceCoturnSharedSecret").performScrollTo().performTextReplacement("s3cret")
        compose.onNodeWithTag("voiceSave").performScrollTo().performClick()
        compose.onNodeWithText("Saved").assertExists()

        restart()
        // 86 400 s is the one-day choice made before the restart.
        assertEquals(86_400L, ChatSettings.retention.value)
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("1 day").assertIsSelected()
        compose.onNodeWithTag("settingsTab_voice").performClick()
        compose.onNodeWithText("turn:relay.test:3478").assertExists()
        val p = TurnSettings.profile.value
        // No auth mode was picked in the form, and the profile comes back with Secret.
        assertEquals(listOf(TurnProvider.Coturn, "kid-7", "tok-7", CoturnAuthMode.Secret, "s3cret"),
            listOf(p.provider, p.cloudflareKeyId, p.cloudflareApiToken, p.coturnAuthMode, p.coturnSharedSecret))
        assertEquals(listOf("turn:relay.test:3478"), p.localCoturnCredentials()!!.urls)
        val plain = app.getSharedPreferences("zalsavik_settings", Context.MODE_PRIVATE).all.values.map { "$it" }
        // The key id is in the plain settings file but the API token and shared secret are not,
        // yet both reload above, so they are kept elsewhere.
        assertTrue("kid-7" in plain && "tok-7" !in plain && "s3cret" !in plain)
    }
}
