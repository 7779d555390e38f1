/*
 * Hosts the app's single navigation graph inside a Scaffold. Its floating tab bar shows only while
 * the current route is in Routes.TAB_BAR_ROUTES. On first composition it initialises the local
 * stores and PotpHost, then collects PotpHost events for as long as App stays composed. A voice
 * offer logs an incoming call, adopts a HostVoice session and opens the receive-voice screen. A
 * chat offer logs an answered chat, resolves the caller code from the sealed payload, then picks a
 * route from ChatWait and the live destination. Tabs share one back stack rooted at Chat, with
 * per-tab state saved and restored, and HostVoiceBanner draws above every destination.
 */
package com.zalsavik.android.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.zalsavik.android.R
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.calls.CALL_DIRECTION_INCOMING
import com.zalsavik.android.core.calls.CALL_KIND_CHAT
import com.zalsavik.android.core.calls.CALL_KIND_VOICE
import com.zalsavik.android.core.calls.CALL_STATUS_ANSWERED
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.calls.CallLogger
import com.zalsavik.android.core.chat.ChatHistoryStore
import com.zalsavik.android.core.chat.ChatSettings
import com.zalsavik.android.core.chat.ChatWait
import com.zalsavik.android.core.e2ee.DeviceStore
import com.zalsavik.android.core.potp.ChatIdentitySeal
import com.zalsavik.android.core.potp.POTP_KIND_CHAT
import com.zalsavik.android.core.potp.POTP_KIND_VOICE
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.core.voice.HostVoice
import com.zalsavik.android.core.voice.TurnSettings
import com.zalsavik.android.ui.components.FloatingTabBar
import com.zalsavik.android.ui.components.TabSpec
import com.zalsavik.android.ui.feature.voice.HostVoiceBanner
import com.zalsavik.android.ui.feature.addressbook.AddressBookScreen
import com.zalsavik.android.ui.feature.calls.CallsScreen
import com.zalsavik.android.ui.feature.caller.CallerScreen
import com.zalsavik.android.ui.feature.chats.ChatInviteScreen
import com.zalsavik.android.ui.feature.chats.ChatsScreen
import com.zalsavik.android.ui.feature.chats.ConversationScreen
import com.zalsavik.android.ui.feature.make.MakeScreen
import com.zalsavik.android.ui.feature.receive.ReceiveChatScreen
import com.zalsavik.android.ui.feature.receive.ReceiveChatTokenScreen
import com.zalsavik.android.ui.feature.receive.ReceiveVoiceScreen
import com.zalsavik.android.ui.feature.settings.SettingsScreen

/** An entry of the floating tab bar. */
private data class Tab(val route: String, val label: String, @DrawableRes val icon: Int)

/**
 * List order is the order handed to FloatingTabBar, and each route must also be registered in the
 * NavHost below or selecting it fails.
 */
private val TABS = listOf(
    Tab(Routes.CHAT, "Chat", R.drawable.ic_chat),
    Tab(Routes.CALLS, "Calls", R.drawable.ic_calls),
    Tab(Routes.ADDRESS_BOOK, "Contacts", R.drawable.ic_contacts),
    Tab(Routes.SETTINGS, "Settings", R.drawable.ic_settings),
)

/**
 * Top-level shell with a floating tab bar that hides on the focused flows.
 */
@Composable
fun App(nav: NavHostController = rememberNavController()) {
    val context = LocalContext.current

    /**
     * Reading this State makes App recompose on every back-stack change, so route, showChrome and
     * onTab always reflect the current destination.
     */
    val backStack by nav.currentBackStackEntryAsState()
    /**
     * Null until the NavHost has a destination; later uses call orEmpty, so a null route matches
     * no tab.
     */
    val route = backStack?.destination?.route

    // Return to the Chat tab root.
    val onHome: () -> Unit = { nav.popBackStack(Routes.CHAT, false) }

    // Initialise the local stores, then route host relay events (inbound voice/chat offers) into
    // the local log and navigation.
    LaunchedEffect(Unit) {
        // These ensure calls run in sequence before collect starts, so every store the event
        // handlers touch has been initialised before the first event is handled.
        AddressBookStore.ensure(context)
        CallLogStore.ensure(context)
        ChatSettings.ensure(context)
        ChatHistoryStore.ensure(context)
        TurnSettings.ensure(context)
        PotpHost.ensure(context)
        // Keyed on Unit, so the collector starts once and is cancelled only when App leaves
        // composition; events are handled one at a time in this coroutine.
        PotpHost.events.collect { ev ->
            val p = ev.payload
            // A voice offer needs voiceLinkId, hostTicket and secret all non-null; otherwise the
            // event falls through to the chat check and is ignored if that fails too.
            if (ev.kind == POTP_KIND_VOICE &&
                p.action == "voice" && p.voiceLinkId != null && p.hostTicket != null && p.secret != null
            ) {
                // Voice code from PotpHost state at the moment the event is handled, or an empty
                // string when the state has no voice entry.
                val peer = PotpHost.state.value.voice?.code.orEmpty()
                // The log row is created before the session so the watcher below has an entry to
                // update.
                val entry = CallLogStore.log(CALL_KIND_VOICE, CALL_DIRECTION_INCOMING, peer, AddressBookStore.labelFor(peer))
                // A missing expiresAt becomes 0.0, and an empty peer is passed as null rather than
                // "".
                val session = HostVoice.adopt(
                    context, p.voiceLinkId, p.hostTicket, p.secret,
                    p.expiresAt ?: 0.0, peer.ifEmpty { null },
                )
                // this is the effect's coroutine scope, so the watch is cancelled together with
                // the collector.
                CallLogger.watchVoice(this, session, entry)
                // launchSingleTop keeps a second offer from stacking another receive-voice
                // destination on top of an existing one.
                nav.navigate(Routes.RECEIVE_VOICE) { launchSingleTop = true }
            } else if (ev.kind == POTP_KIND_CHAT && p.action == "chat" && p.token != null) {
                val peer = PotpHost.state.value.chat?.code.orEmpty()
                // The row id goes into the shared ChatWait.pendingEntryId, and the row is logged
                // as answered from the start.
                ChatWait.pendingEntryId = CallLogStore.log(
                    CALL_KIND_CHAT,
                    CALL_DIRECTION_INCOMING,
                    peer,
                    AddressBookStore.labelFor(peer),
                    status = CALL_STATUS_ANSWERED,
                )
                // Resolve the caller's identity out of the encrypted offer and update the
                // in-flight log row with the caller's code.
                val state = PotpHost.state.value
                // Yields null when the caller cannot be resolved; the row then keeps the host-side
                // peer code and the invite gets inviteDisplayCode(null).
                val caller =
                    ChatIdentitySeal.openCallerCode(
                        p.sealed,
                        DeviceStore.get(context).identityKeyPair.privateKey,
                        state.voice?.code,
                        state.chat?.code,
                    )
                // setPeerCode runs only when both the stored entry id and the caller code are
                // non-null.
                ChatWait.pendingEntryId?.let { id ->
                    caller?.let { CallLogStore.setPeerCode(id, it, AddressBookStore.labelFor(it)) }
                }
                // Code shown in the chat invite.
                val displayCode = ChatIdentitySeal.inviteDisplayCode(caller)
                // On a match the waiting code is cleared first, so a later offer on the same code
                // goes through the invite or gate path instead.
                if (ChatWait.hostWaitingCode == peer) {
                    // The Chat screen is waiting on this host code: open the chat directly.
                    ChatWait.hostWaitingCode = null
                    nav.navigate(Routes.receiveChatToken(p.token)) { launchSingleTop = true }
                } else {
                    // Read from the controller at event time, because the outer route captured by
                    // this effect belongs to the first composition and would be stale.
                    val route = nav.currentDestination?.route
                    if (route == Routes.CALLER) {
                        // On the gate: answer and open the conversation.
                        nav.navigate(Routes.receiveChatToken(p.token)) {
                            // Removing the caller gate means Back from the chat does not land on
                            // the gate again.
                            popUpTo(Routes.CALLER) { inclusive = true }
                            launchSingleTop = true
                        }
                    } else {
                        // The token travels in the invite route so its onAccept can rebuild the
                        // receive-token route.
                        nav.navigate(Routes.chatInvite(displayCode, p.token)) { launchSingleTop = true }
                    }
                }
            }
        }
    }

    // Hide the tab bar on focused flows.
    val showChrome = route in Routes.TAB_BAR_ROUTES

    // Navigate to a top-level tab: pop back to Chat (saving per-tab state) and restore, so each
    // tab keeps its own stack. Re-tapping the active tab pops back to its root.
    val onTab: (String) -> Unit = { target: String ->
        if (target == route.orEmpty()) {
            // Pops to the tab's root destination, which does nothing when the root is already on
            // top.
            nav.popBackStack(target, inclusive = false)
        } else {
            // Example: on Calls, tapping Contacts pops to Chat while saving the Calls stack. It
            // then opens Contacts, restoring its earlier stack if one was saved.
            nav.navigate(target) {
                popUpTo(Routes.CHAT) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    /**
     * The Scaffold gets zero content insets so the Box below can pad for system bars and IME once,
     * without the insets being applied twice.
     */
    Scaffold(
        bottomBar = {
            if (showChrome) {
                FloatingTabBar(
                    tabs = TABS.map { TabSpec(it.route, it.label, it.icon) },
                    currentRoute = route.orEmpty(),
                    onSelect = onTab,
                )
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(inner)
                // Pad for the system bars and the IME so the keyboard doesn't cover the content.
                .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.ime)),
        ) {
            // Chat is both the start destination and the root that onTab and onHome pop back to.
            NavHost(navController = nav, startDestination = Routes.CHAT) {
                composable(Routes.CHAT) {
                    ChatsScreen(
                        onOpen = { code -> nav.navigate(Routes.conversation(code)) },
                        onStart = { otp -> nav.navigate(Routes.caller(otp)) },
                        onContact = { nav.navigate(Routes.MAKE) },
                        onCreate = { nav.navigate(Routes.RECEIVE_CHAT) },
                    )
                }
                composable(Routes.CALLS) {
                    CallsScreen(
                        onCall = { otp -> nav.navigate(Routes.caller(otp)) },
                        onContact = { nav.navigate(Routes.MAKE) },
                        onCreate = { nav.navigate(Routes.RECEIVE_VOICE) },
                    )
                }
                composable(Routes.ADDRESS_BOOK) {
                    AddressBookScreen(onCall = { otp -> nav.navigate(Routes.caller(otp)) })
                }
                composable(Routes.SETTINGS) { SettingsScreen() }
                composable(Routes.MAKE) {
                    MakeScreen(
                        onConnect = { otp -> nav.navigate(Routes.caller(otp)) },
                        onBack = { nav.popBackStack() },
                    )
                }
                composable(Routes.RECEIVE_CHAT) { ReceiveChatScreen(onHome = onHome) }
                // A missing token argument becomes an empty string rather than null.
                composable(Routes.RECEIVE_CHAT_TOKEN) { entry ->
                    ReceiveChatTokenScreen(
                        token = entry.arguments?.getString("token").orEmpty(),
                        onHome = onHome,
                    )
                }
                composable(Routes.RECEIVE_VOICE) { ReceiveVoiceScreen(onHome = onHome) }
                // onHome is passed by position as the second parameter, between the named otp and
                // onBack.
                composable(Routes.CALLER) { entry ->
                    CallerScreen(
                        otp = entry.arguments?.getString("otp").orEmpty(),
                        onHome,
                        onBack = { nav.popBackStack() },
                    )
                }
                composable(Routes.CONVERSATION) { entry ->
                    ConversationScreen(
                        code = entry.arguments?.getString("code").orEmpty(),
                        onHome,
                        onBack = { nav.popBackStack() },
                    )
                }
                // Accepting pushes the token route without popping the invite, so Back from the
                // chat returns to the invite.
                composable(Routes.CHAT_INVITE) { entry ->
                    ChatInviteScreen(
                        code = entry.arguments?.getString("code").orEmpty(),
                        onAccept = {
                            nav.navigate(Routes.receiveChatToken(entry.arguments?.getString("token").orEmpty())) {
                                launchSingleTop = true
                            }
                        },
                        onBack = { nav.popBackStack() },
                    )
                }
            }
            // In-call control overlay shown above every screen.
            HostVoiceBanner(navController = nav)
        }
    }
}
