/*
 * Smoke test of launch: after two seconds on the test clock all four tabs are shown, Chat is the
 * starting tab with its empty state, and tapping Settings switches screens.
 */
package com.zalsavik.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalsavik.android.testing.HostRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val host = HostRule()
    /**
     * Order 1 puts the activity launch inside the host rule set up at order 0.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheChatTabAndSwitchesTabs() {
        compose.mainClock.advanceTimeBy(2_000)
        for (label in listOf("Chat", "Calls", "Contacts", "Settings")) compose.onNodeWithText(label).assertExists()
        compose.onNodeWithText("No chats yet").assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Permanent Q-Codes").assertExists()
    }
}
