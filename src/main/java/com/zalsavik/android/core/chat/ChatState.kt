/*
 * Enumerates the ten named states a chat can report, starting with LOADING.
 */
package com.zalsavik.android.core.chat

enum class ChatState {
    LOADING,
    WAITING,
    CHATTING,
    INACTIVE,
    EXPIRED,
    PEER_LEFT,
    ROOM_FULL,
    DISCONNECTED,
    NOT_FOUND,
    WAIT_TIMEOUT,
}
