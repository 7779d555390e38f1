/*
 * Lists the selectable TURN providers, each with a display label.
 */
package com.zalsavik.android.core.voice

enum class TurnProvider(val label: String) {
    Cloudflare("Cloudflare"),
    Coturn("TURN Server"),
}
