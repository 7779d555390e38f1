package com.zalsavik.android.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/// Process-wide coroutine scope that is not tied to any Activity lifecycle.
val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
