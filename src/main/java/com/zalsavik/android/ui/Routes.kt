/*
 * Keeps the navigation route strings together: fixed routes, patterns with braced placeholders,
 * and builders that fill those placeholders, plus the routes that show the tab bar.
 */
package com.zalsavik.android.ui

object Routes {
    const val CHAT = "chat"
    const val CALLS = "calls"
    const val ADDRESS_BOOK = "address_book"
    const val SETTINGS = "settings"

    const val MAKE = "make"
    const val RECEIVE_CHAT = "receive_chat"
    const val RECEIVE_VOICE = "receive_voice"

    const val RECEIVE_CHAT_TOKEN = "receive_chat/{token}"
    const val CALLER = "caller/{otp}"
    const val CONVERSATION = "conversation/{code}"
    const val CHAT_INVITE = "chat_invite/{code}/{token}"

    val TABS = setOf(CHAT, CALLS, ADDRESS_BOOK, SETTINGS)
    /**
     * Adds MAKE to the four tabs, so five routes show the tab bar.
     */
    val TAB_BAR_ROUTES = TABS + MAKE

    /**
     * Each builder keeps its pattern's prefix, e.g. caller("123") gives "caller/123", matching
     * CALLER.
     */
    fun caller(otp: String) = "caller/$otp"
    fun conversation(code: String) = "conversation/$code"
    fun chatInvite(code: String, token: String) = "chat_invite/$code/$token"
    fun receiveChatToken(token: String) = "receive_chat/$token"
}
