/*
 * Shows the saved contacts from AddressBookStore as a list, and offers a dialog to add a new one.
 * The screen collects the store's entries flow into Compose state, so any add or remove made
 * through the store redraws the list. Tapping a row passes that entry's code to onCall. On first
 * composition it calls ensure with the context on both AddressBookStore and PotpHost. The dialog
 * reads PotpHost's state so it can refuse the device's own voice or chat code.
 */
package com.zalsavik.android.ui.feature.addressbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zalsavik.android.R
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.potp.PotpCodes
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.ui.components.AppTextField
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.EmptyState
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.theme.AppColors

@Composable
fun AddressBookScreen(onCall: (String) -> Unit) {
    val context = LocalContext.current
    val entries by AddressBookStore.entries.collectAsState()
    // Uses remember rather than rememberSaveable, so an open dialog closes again after a
    // configuration change.
    var showAdd by remember { mutableStateOf(false) }
    // The Unit key runs this block once when the screen enters composition, not on every
    // recomposition. Until the store emits, the list shows whatever entries currently holds.
    LaunchedEffect(Unit) {
        AddressBookStore.ensure(context)
        PotpHost.ensure(context)
    }
    Screen {
        AppTopBar(
            showBack = true,
            wordmarkTag = "brand_contacts",
            actions = { IconButton(onClick = { showAdd = true }) { Icon(Icons.Default.PersonAdd, null, tint = AppColors.cyan) } },
        )
        Spacer(Modifier.height(8.dp))
        // Reads the delegated state once, so the emptiness check and the rows below use the same
        // list value.
        val list = entries
        if (list.isEmpty()) {
            EmptyState("No contacts yet", "Save a Q-Code with a label to call it again.")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying rows by id keeps each row tied to its entry when another entry is
                // removed. Duplicate ids would make LazyColumn throw.
                items(list, key = { it.id }) { e ->
                    ListItem(
                        headlineContent = { Text(e.label, color = AppColors.bright) },
                        supportingContent = { Text(e.code, color = AppColors.muted, style = MaterialTheme.typography.labelMedium) },
                        leadingContent = { Icon(Icons.Default.PersonAdd, null, tint = AppColors.cyan) },
                        trailingContent = { IconButton(onClick = { AddressBookStore.remove(e.id) }) { Icon(Icons.Default.Delete, null, tint = AppColors.muted) } },
                        modifier = Modifier.fillMaxWidth().clickable { onCall(e.code) },
                        colors = ListItemDefaults.colors(containerColor = AppColors.panel),
                    )
                    HorizontalDivider(color = AppColors.hairline)
                }
            }
        }
    }
    // The dialog sits outside Screen. Save adds the entry with null as the third argument, then
    // hides the dialog. Dismiss only hides it.
    if (showAdd) {
        AddContactDialog(
            onDismiss = { showAdd = false },
            onSave = { label, code -> AddressBookStore.add(label, code, null); showAdd = false },
        )
    }
}

/**
 * Keeps the label and code as local state that is discarded when the dialog leaves composition.
 * Save stays disabled until the input passes the validity check below. onSave receives the raw
 * label, including any surrounding spaces.
 */
@Composable
private fun AddContactDialog(onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    var label by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Collecting the state here means the own-code check re-runs if PotpHost's codes change while
    // the dialog is open.
    val potp by PotpHost.state.collectAsState()
    // The device's own voice or chat code cannot be saved as a contact.
    val isOwn = PotpCodes.isOwn(code, potp.voice?.code, potp.chat?.code)
    // For example, a label of "  " fails isNotBlank, so Save is disabled. A label of "Home" with a
    // code equal to potp.voice's code makes isOwn true, so valid is false and the warning below
    // appears.
    val valid = label.isNotBlank() && Token.isPotp(code) && !isOwn
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(label, code) }, enabled = valid) {
                Text(stringResource(R.string.general_save), color = AppColors.cyan, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.general_cancel), color = AppColors.muted) } },
        title = { Text("Add contact", color = AppColors.bright) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppTextField(label, { label = it }, "Label", modifier = Modifier.testTag("addressBookLabel"))
                // Each keystroke is passed through Token.normalizeAny before it is stored, so
                // isPotp and isOwn always check the normalized text. The capitalization option is
                // only a hint to the keyboard.
                AppTextField(code, { code = Token.normalizeAny(it) }, "A1234",
                    modifier = Modifier.testTag("addressBookCode"),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
                // The warning covers only the own-code case. A badly formed code just leaves Save
                // disabled, with no message.
                if (isOwn) {
                    Text("You cannot save your own Q-Code.", color = AppColors.danger, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        shape = RoundedCornerShape(24.dp), containerColor = AppColors.surface,
    )
}
