/*
 * Collects a Q-code, passes it to the caller through onConnect, and offers onBack from the top
 * bar. Each edit is run through Token.normalizeAny before it is stored, and it clears any shown
 * error. Token.isAny on the stored value both enables the Connect button and decides, on click,
 * whether to call onConnect or to set the error text.
 */
package com.zalsavik.android.ui.feature.make

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.zalsavik.android.core.Token
import com.zalsavik.android.ui.components.AppTextField
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.DisplayHeadline
import com.zalsavik.android.ui.components.PillButton
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.theme.AppColors

@Composable
fun MakeScreen(
    onConnect: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Holds the normalized text, not the raw keystrokes; remember keeps it across recompositions
    // only.
    var value by remember { mutableStateOf("") }
    // Null means no error is shown; any edit resets it to null.
    var error by remember { mutableStateOf<String?>(null) }

    Screen {
        AppTopBar(onBack = onBack)
        Spacer(Modifier.height(32.dp))
        DisplayHeadline("Enter a Q-Code")
        Spacer(Modifier.height(12.dp))
        Text("1 letter then 4 digits.", color = AppColors.muted, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(28.dp))

        AppTextField(
            value = value,
            onValueChange = { value = Token.normalizeAny(it); error = null },
            placeholder = "A1234",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            modifier = Modifier.testTag("otpInput"),
        )
        // The error text and its spacer are composed only while error is non-null.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = AppColors.danger, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(20.dp))
        // The click handler checks Token.isAny again, so onConnect only ever receives a value that
        // passes it.
        PillButton(
            label = "Connect",
            onClick = {
                if (Token.isAny(value)) onConnect(value) else error = "A Q-Code is 1 letter then 4 digits."
            },
            modifier = Modifier.testTag("connect"),
            enabled = Token.isAny(value),
        )
    }
}
