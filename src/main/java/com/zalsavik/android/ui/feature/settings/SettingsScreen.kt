/*
 * Renders settings as a top bar, a chip row and a scrolling column whose contents depend on one
 * remembered tab value. Clicking a chip writes its tab into that state, which recomposes the
 * column with that tab's sections.
 */
package com.zalsavik.android.ui.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.Chip
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.feature.potp.PotpSection

/**
 * Settings screen. Hosts two tabs, **General** and **Voice**, selected through
 * a row of chips.
 *
 * The General tab shows the POTP section and the [ChatHistorySection] card;
 * the Voice tab shows [VoiceSettingsSection].
 */
@Composable
fun SettingsScreen() {
    // Starts on General and is held with plain remember, so the choice resets when the screen
    // leaves composition or the activity is recreated.
    var selectedTab by remember { mutableStateOf(SettingsTab.General) }
    Screen {
        AppTopBar(showBack = true, wordmarkTag = "brand_settings")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Builds one chip per enum entry in declaration order, so a new entry gets a chip
            // automatically, but the when below must also cover it; the test tag for Voice becomes
            // "settingsTab_voice".
            for (tab in SettingsTab.entries) {
                Chip(
                    text = tab.label,
                    selected = selectedTab == tab,
                    onClick = { selectedTab = tab },
                    modifier = Modifier.testTag("settingsTab_${tab.name.lowercase()}"),
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the selected tab's sections are composed, so switching tabs drops the other
            // tab's composables and anything they remember.
            when (selectedTab) {
                SettingsTab.General -> {
                    PotpSection()
                    ChatHistorySection()
                }
                SettingsTab.Voice -> {
                    VoiceSettingsSection()
                }
            }
            // Trailing space keeps the last section off the bottom edge when scrolled fully down.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
