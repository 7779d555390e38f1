/*
 * Draws one clickable conversation row: a circular 44dp avatar holding the initial, then a column
 * with a one-line title and a one-line styled preview, then the time label. Tapping anywhere in
 * the row calls onTap. The preview string is built by previewAnnotated from a ConversationPreview.
 * It adds an optional muted prefix, then the preview text, then an optional tick mark whose shape
 * and colour depend on the tick value.
 */
package com.zalsavik.android.ui.feature.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.interTight

@Composable
fun ConversationRow(
    title: String,
    initial: String,
    preview: ConversationPreview,
    time: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onTap)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The size is fixed so every avatar is the same circle, whatever the initial's width.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(AppColors.surfaceAlt, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initial,
                color = AppColors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interTight,
            )
        }
        // Weight 1 gives this column only the width left after the avatar and the time. Long
        // titles and previews are then cut with an ellipsis instead of pushing the time out of the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = AppColors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // No colour is passed here, so the colours come only from the spans built by
            // previewAnnotated.
            Text(
                text = previewAnnotated(preview),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = time,
            color = AppColors.muted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

private fun previewAnnotated(preview: ConversationPreview): AnnotatedString = buildAnnotatedString {
    preview.prefix?.let { prefix ->
        withStyle(SpanStyle(color = AppColors.muted)) { append(prefix) }
    }
    // A preview that is not a message is drawn in the disabled colour instead of muted.
    withStyle(SpanStyle(color = if (preview.isMessage) AppColors.muted else AppColors.disabled)) {
        append(preview.text)
    }
    // For example, "sent" gives a single muted check; "read" gives a double check in accentInk.
    // Any other non-null value, such as "delivered", gives a muted double check.
    preview.tick?.let { tick ->
        val glyph = if (tick == "sent") "✓" else "✓✓"
        // The space keeps the tick apart from the preview text.
        append(" ")
        withStyle(
            SpanStyle(
                color = if (tick == "read") AppColors.accentInk else AppColors.muted,
                // Pull the two marks of a double tick closer together.
                letterSpacing = if (glyph.length > 1) (-2).sp else TextUnit.Unspecified,
            ),
        ) {
            append(glyph)
        }
    }
}
