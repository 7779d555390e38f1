package com.zalsavik.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The two Q-Code actions: "Contact" dials a code, "Create" hosts a new one. */
@Composable
fun QCodeActionsRow(onContact: () -> Unit, onCreate: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        PillButton("Contact", onContact, Modifier.weight(1f))
        PillButton("Create", onCreate, Modifier.weight(1f), kind = PillKind.Secondary)
    }
}
