package com.zalsavik.android.ui

import androidx.annotation.DrawableRes

/**
 * Private to this file; TabSpec holds the same fields publicly.
 */
private data class Tab(
    val route: String,
    val label: String,
    @DrawableRes val icon: Int,
)
