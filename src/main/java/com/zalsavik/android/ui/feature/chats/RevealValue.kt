/*
 * Declares three values, Settled, Revealed and Dismissed, with no behaviour attached.
 */
package com.zalsavik.android.ui.feature.chats

enum class RevealValue { Settled, Revealed, Dismissed }
