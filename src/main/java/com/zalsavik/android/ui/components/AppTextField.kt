package com.zalsavik.android.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.zalsavik.android.ui.theme.AppColors

/** Single-line outlined field; [isPassword] hides the text, [testTag] tags the field. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isPassword: Boolean = false,
    testTag: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        placeholder = { Text(placeholder, color = AppColors.disabled) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

/** Multi-line outlined field of at least three lines; [testTag] tags the field. */
@Composable
fun AppMultilineField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        placeholder = { Text(placeholder, color = AppColors.disabled) },
        minLines = 3,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

/** Field colours shared by [AppTextField] and [AppMultilineField]. */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppColors.ink,
    unfocusedTextColor = AppColors.ink,
    focusedContainerColor = AppColors.surface,
    unfocusedContainerColor = AppColors.surface,
    focusedBorderColor = AppColors.accentLine,
    unfocusedBorderColor = AppColors.hairline,
    cursorColor = AppColors.accentInk,
)
