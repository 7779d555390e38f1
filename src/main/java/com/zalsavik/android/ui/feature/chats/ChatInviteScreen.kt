/*
 * Renders the invite with the given code and forwards taps to the two callbacks; it holds no state
 * and does not check the code.
 */
package com.zalsavik.android.ui.feature.chats

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.PillButton
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.components.TabularText
import com.zalsavik.android.ui.theme.AppColors

/** Invite view shown before accepting an incoming chat. */
@Composable
fun ChatInviteScreen(code: String, onAccept: () -> Unit, onBack: () -> Unit) {
    Screen {
        // The top bar is the only route to onBack.
        AppTopBar(onBack = onBack)
        Spacer(Modifier.height(40.dp))
        Text("Q-Code", style = MaterialTheme.typography.labelLarge, color = AppColors.muted)
        Spacer(Modifier.height(8.dp))
        // The code is shown exactly as passed, at size 40 so it stands out above the label and
        // caption.
        TabularText(code, size = 40)
        Spacer(Modifier.height(16.dp))
        Text(
            "Incoming chat.",
            style = MaterialTheme.typography.bodyLarge,
            color = AppColors.muted,
        )
        Spacer(Modifier.height(32.dp))
        // Compose UI tests can find this button by the acceptChat tag, so renaming the tag affects
        // any test that looks it up.
        PillButton("Accept", onClick = onAccept, modifier = Modifier.testTag("acceptChat"))
    }
}
