package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/**
 * Poll answer: a nonzero n means events newer than the poll's cursor are waiting; zero means
 * nothing is new. Decoding fails when n is missing.
 */
@Serializable
data class PollBody(val n: Int)
