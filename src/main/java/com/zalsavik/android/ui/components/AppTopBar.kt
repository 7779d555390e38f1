package com.zalsavik.android.ui.components

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalsavik.android.R
import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.interTight

/**
 * Screen header: an optional back arrow (calls [onBack], or the system back when only [showBack]
 * is set), the brand wordmark tagged and described by [wordmarkTag], an optional [title], and
 * [actions] at the end.
 */
@Composable
fun AppTopBar(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    showBack: Boolean = onBack != null,
    wordmarkTag: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) {
            IconButton(onClick = { onBack?.invoke() ?: dispatcher?.onBackPressed() }) {
                Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = "Back", tint = AppColors.ink)
            }
        }
        if (wordmarkTag != null) {
            Image(
                painterResource(R.drawable.zalsavik_logo),
                contentDescription = wordmarkTag,
                modifier = Modifier.height(28.dp).testTag(wordmarkTag),
            )
        }
        if (title != null) {
            Text(title, color = AppColors.ink, fontFamily = interTight, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.weight(1f))
        actions()
    }
}
