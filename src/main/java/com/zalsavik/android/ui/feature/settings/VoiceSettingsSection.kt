/*
 * Renders the voice relay settings as a local draft of the stored TURN profile, which the user
 * edits and then commits in one step. VoiceSettingsSection seeds the draft from
 * TurnSettings.profile and reloads it once after TurnSettings.ensure runs. It then passes the
 * draft and its edit callback to the form that matches draft.provider. Each field change builds a
 * new TurnProfile copy through edit, so nothing reaches TurnSettings until Save calls update. The
 * coturn form also swaps its credential fields on the chosen auth mode, and LabeledField puts a
 * small caption above each input.
 */
package com.zalsavik.android.ui.feature.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalsavik.android.core.voice.CoturnAuthMode
import com.zalsavik.android.core.voice.TurnProfile
import com.zalsavik.android.core.voice.TurnProvider
import com.zalsavik.android.core.voice.TurnSettings
import com.zalsavik.android.ui.components.AppCard
import com.zalsavik.android.ui.components.AppMultilineField
import com.zalsavik.android.ui.components.AppTextField
import com.zalsavik.android.ui.components.Chip
import com.zalsavik.android.ui.components.PillButton
import com.zalsavik.android.ui.components.SectionHeader
import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.inter

/**
 * TURN relay selection plus the credentials each relay needs: a Cloudflare TURN key, or a
 * coturn server reached with a shared secret or a static username and password.
 */
@Composable
fun VoiceSettingsSection() {
    val context = LocalContext.current
    // The draft reads profile.value only once, so later changes to the stored profile do not reach
    // it, apart from the reload in the LaunchedEffect below.
    var draft by remember { mutableStateOf(TurnSettings.profile.value) }
    // This is true only between a Save and the next edit. It is plain remembered state, so it is
    // not stored and resets when the section leaves composition.
    var savedNotice by remember { mutableStateOf(false) }

    /** Anything the user edits invalidates the previous "Saved" acknowledgement. */
    fun edit(next: TurnProfile) {
        draft = next
        savedNotice = false
    }

    // Keyed on Unit, so this runs once each time the section enters composition. ensure(context)
    // runs before the profile is read, and the draft is then overwritten with that value. Any edit
    // made before the second line runs is discarded.
    LaunchedEffect(Unit) {
        TurnSettings.ensure(context)
        draft = TurnSettings.profile.value
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Voice relay")
        Text(
            "Which relay carries your calls. Both people should pick the same one.",
            color = AppColors.muted,
            style = MaterialTheme.typography.bodySmall
        )

        AppCard {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // There is one chip per provider, tagged with its lowercased enum name. Picking
                // one only rewrites draft.provider, so values typed for the other provider stay in
                // the draft and are saved along with it.
                TurnProvider.entries.forEach { provider ->
                    Chip(
                        text = provider.label,
                        selected = draft.provider == provider,
                        onClick = { edit(draft.copy(provider = provider)) },
                        modifier = Modifier.testTag("voiceProvider_${provider.name.lowercase()}")
                    )
                }
            }
        }

        // Only the selected provider's inputs are composed. The when lists every TurnProvider
        // entry, so adding an entry needs a matching branch here.
        when (draft.provider) {
            TurnProvider.Cloudflare -> CloudflareFields(draft, ::edit)
            TurnProvider.Coturn -> CoturnFields(draft, ::edit)
        }

        Text(
            "Leave the fields empty to use the server defaults.",
            color = AppColors.muted,
            style = MaterialTheme.typography.bodySmall
        )

        // Save ignores the current stored value and hands update the whole draft. Every field is
        // replaced together, including those of the provider that is not shown.
        PillButton(
            label = "Save",
            onClick = {
                TurnSettings.update { draft }
                savedNotice = true
            },
            modifier = Modifier.testTag("voiceSave")
        )

        // The notice appears after Save and disappears on the next edit, because edit resets the
        // flag.
        if (savedNotice) {
            Text(
                "Saved",
                color = AppColors.accentInk,
                fontFamily = inter,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.testTag("voiceSaved")
            )
        }
    }
}

/**
 * Each input writes straight into the draft through edit, with no trimming or validation here. An
 * empty value is kept as typed, which the hint above treats as falling back to server defaults.
 */
@Composable
private fun CloudflareFields(
    draft: TurnProfile,
    edit: (TurnProfile) -> Unit
) {
    AppCard {
        Text(
            "Create a TURN key in the Cloudflare dashboard. The key id and token go to the " +
                "server, which mints short-lived credentials per call.",
            color = AppColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        LabeledField("TURN key ID") {
            AppTextField(
                value = draft.cloudflareKeyId,
                onValueChange = { edit(draft.copy(cloudflareKeyId = it)) },
                placeholder = "Key ID",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                testTag = "voiceCloudflareKeyId"
            )
        }
        Spacer(Modifier.height(12.dp))
        LabeledField("API token") {
            // isPassword masks the token on screen, while the Password keyboard type only changes
            // which keyboard is offered.
            AppTextField(
                value = draft.cloudflareApiToken,
                onValueChange = { edit(draft.copy(cloudflareApiToken = it)) },
                placeholder = "Token",
                isPassword = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                testTag = "voiceCloudflareApiToken"
            )
        }
    }
}

@Composable
private fun CoturnFields(
    draft: TurnProfile,
    edit: (TurnProfile) -> Unit
) {
    // Tapping a chip replaces only coturnAuthMode, so the username, password and secret all stay
    // in the draft whichever mode is visible.
    AppCard {
        Text(
            "Your device mints the credentials, so the secret stays on this phone. " +
                "Add one turn: URL per line.",
            color = AppColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        LabeledField("Relay URLs") {
            // The URLs are held as one raw string with its newlines. Nothing here splits the lines
            // or checks that each starts with turn:.
            AppMultilineField(
                value = draft.coturnUrls,
                onValueChange = { edit(draft.copy(coturnUrls = it)) },
                placeholder = "turn:relay.example:3478?transport=udp",
                testTag = "voiceCoturnUrls"
            )
        }
        Spacer(Modifier.height(12.dp))

        // horizontalScroll keeps every auth-mode chip reachable when the labels together are wider
        // than the card.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            // Each chip is tagged voiceCoturnAuth_ plus the lowercased enum name. For example,
            // Secret gives voiceCoturnAuth_secret.
            CoturnAuthMode.entries.forEach { mode ->
                Chip(
                    text = mode.label,
                    selected = draft.coturnAuthMode == mode,
                    onClick = { edit(draft.copy(coturnAuthMode = mode)) },
                    modifier = Modifier.testTag("voiceCoturnAuth_${mode.name.lowercase()}")
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Static shows username and password, and Secret shows only the shared secret. Fields for
        // the other mode leave composition, but their values stay in the draft.
        when (draft.coturnAuthMode) {
            CoturnAuthMode.Static -> {
                LabeledField("Username") {
                    AppTextField(
                        value = draft.coturnUsername,
                        onValueChange = { edit(draft.copy(coturnUsername = it)) },
                        placeholder = "user",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        testTag = "voiceCoturnUsername"
                    )
                }
                Spacer(Modifier.height(12.dp))
                LabeledField("Password") {
                    AppTextField(
                        value = draft.coturnPassword,
                        onValueChange = { edit(draft.copy(coturnPassword = it)) },
                        placeholder = "Password",
                        isPassword = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        testTag = "voiceCoturnPassword"
                    )
                }
            }

            CoturnAuthMode.Secret -> {
                LabeledField("Shared secret") {
                    AppTextField(
                        value = draft.coturnSharedSecret,
                        onValueChange = { edit(draft.copy(coturnSharedSecret = it)) },
                        placeholder = "static-auth-secret",
                        isPassword = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        testTag = "voiceCoturnSharedSecret"
                    )
                }
            }
        }
    }
}

/**
 * LabeledField stacks a 12 sp muted caption over any composable input, with 6 dp between them.
 * This keeps the spacing of all the fields in the section consistent.
 */
@Composable
private fun LabeledField(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            label,
            color = AppColors.muted,
            fontFamily = inter,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        // The content is composed as given, so the caller sets its tag, keyboard and masking.
        content()
    }
}
