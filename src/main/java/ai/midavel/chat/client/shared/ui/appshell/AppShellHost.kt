package ai.midavel.chat.client.shared.ui.appshell

import ai.midavel.chat.client.shared.calling.CallState
import ai.midavel.chat.client.shared.nav.AppShellComponent
import ai.midavel.chat.client.shared.nav.TabId
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.client.shared.ui.calling.CallOverlay
import ai.midavel.chat.client.shared.ui.chat.ChatTabHost
import ai.midavel.chat.client.shared.ui.settings.SettingsTabScreen
import ai.midavel.chat.client.shared.ui.updates.UpdatesTabScreen
import ai.midavel.chat.uikit.components.ChatBadgeVariant
import ai.midavel.chat.uikit.components.ChatCountBadge
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * Root host for the five-tab app shell.
 *
 * Renders a column layout:
 * - **Top bar**: the active tab's title.
 * - **Content zone** (weighted, fills the remaining height): active tab screen — the real
 *   `ChatTabHost`, `UpdatesTabScreen` and `SettingsTabScreen` slot in for their tabs;
 *   every other tab renders a "Tab name — placeholder" label.
 * - **Bottom zone** (not weighted): `TabBar` bar with one `ChatIconButton` per tab + icon
 *   glyph + label; the active tab gets `NavActiveBg` tint.
 *
 * A call overlay is drawn above the column whenever a call is in progress.
 *
 * @param component the [AppShellComponent] from the decompose tree.
 * @param urlOpener used by chat and settings tabs.
 * @param modifier  optional modifier.
 */
@Composable
fun AppShellHost(
    component: AppShellComponent,
    urlOpener: UrlOpener,
    modifier: Modifier = Modifier,
) {
    // Each new pages value recomposes the shell, including the title, content and highlight.
    val pages by component.pages.collectAsState()
    val chatUnread by component.chatUnreadCount.collectAsState()

    // getOrNull yields null when pages is empty or selectedIndex is out of range, so a stale index
    // never throws.
    val activeTab = pages.items.getOrNull(pages.selectedIndex)?.instance
    // With no active tab the shell still shows the Chat title and highlight. AppShellContent then
    // finds no Chat tab and renders the Chat placeholder.
    val activeTabId = activeTab?.id ?: TabId.Chat

    // The lambda is remembered per component so the tab bar gets a stable callback and skips
    // recomposing its tabs when only pages change.
    val onTabSelected = remember(component) {
        { tab: TabId -> component.selectTab(tab) }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
        // The Box stacks its children in order, so the call overlay added after the Column is
        // drawn on top of the tab content and tab bar.
        Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // ── Top bar with tab title ──────────────────────────────────────────────
            AppShellTopBar(active = activeTabId)

            // ── Active tab content ──────────────────────────────────────────────────
            // Weighted: takes all the height left between the top bar and the tab bar.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                AppShellContent(
                    activeTab = activeTab,
                    activeId = activeTabId,
                    urlOpener = urlOpener,
                )
            }

            // ── Custom tab bar ──────────────────────────────────────────────────────
            // NOT weighted: wrapContentHeight. Placed after the Box so it sits at the
            // bottom of the Column, padded above the navigation bar.
            AppShellBottomBar(
                active = activeTabId,
                chatUnreadCount = chatUnread,
                onSelect = onTabSelected,
                modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars),
            )
        }

        // ── Incoming/active call overlay ──────────────────────────────────────────────────────
        // Rendered at the AppShellHost level (not inside a tab) so the overlay floats above
        // any active tab. Nothing is rendered while the call state is CallState.Idle.
        val callState by component.callState.collectAsState()
        // While the state is Idle, nothing is composed and the overlay takes no space or touches.
        if (callState !is CallState.Idle) {
            // onHangUp is keyed on callState because its branch reads the state: while
            // IncomingRinging it declines, in any other non-Idle state it hangs up. The other
            // callbacks read no state, so they are keyed on component alone and stay stable across
            // call-state changes.
            CallOverlay(
                callState = callState,
                onHangUp = remember(callState, component) {
                    { if (callState is CallState.IncomingRinging) component.declineCall() else component.hangUp() }
                },
                onConnect = remember(component) { { component.connectCall() } },
                onToggleMute = remember(component) { { component.toggleMute() } },
                onToggleSpeaker = remember(component) { { component.toggleSpeaker() } },
                onToggleVideo = remember(component) { { component.toggleVideo() } },
                onDismiss = remember(component) { { component.dismissCall() } },
            )
        }
        } // Box
    }
}

// -------------------------------------------------------------------------
// Top bar
// -------------------------------------------------------------------------

/**
 * Top bar showing the active tab's display title.
 */
@Composable
private fun AppShellTopBar(
    active: TabId,
) {
    val label = tabTitle(active)
    // background is applied before the status-bar inset padding, so navBg also fills the area
    // behind the status bar. The title stays below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MidavelChat.colors.navBg)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(text = label, style = MidavelChat.typography.titleLarge, color = MidavelChat.colors.navText)
    }
}

// -------------------------------------------------------------------------
// Tab content
// -------------------------------------------------------------------------

/**
 * Renders the content for the currently active tab.
 *
 * [TabId.Chat], [TabId.Updates] and [TabId.Settings] get their real screens when the
 * matching tab component is present; otherwise, and for all other tabs, a placeholder
 * label is shown.
 */
@Composable
private fun AppShellContent(
    activeTab: AppShellComponent.Tab?,
    activeId: TabId,
    urlOpener: UrlOpener,
) {
    when (activeId) {
        TabId.Chat -> {
            // A safe cast, so a missing tab or a tab whose type does not match its id shows the
            // placeholder instead of throwing.
            val chatTab = activeTab as? AppShellComponent.Tab.Chat
            if (chatTab != null) {
                ChatTabHost(component = chatTab.component, urlOpener = urlOpener)
            } else {
                TabPlaceholder(name = "Chat")
            }
        }
        TabId.Work -> TabPlaceholder(name = "Work")
        TabId.Shop -> TabPlaceholder(name = "Shop")
        TabId.Updates -> {
            val updatesTab = activeTab as? AppShellComponent.Tab.Updates
            if (updatesTab != null) {
                UpdatesTabScreen(component = updatesTab.component)
            } else {
                TabPlaceholder(name = "Updates")
            }
        }
        TabId.Settings -> {
            val settingsTab = activeTab as? AppShellComponent.Tab.Settings
            if (settingsTab != null) {
                SettingsTabScreen(component = settingsTab.component, urlOpener = urlOpener)
            } else {
                TabPlaceholder(name = "Settings")
            }
        }
    }
}

/**
 * Centred placeholder text shown for tabs without a real screen.
 *
 * Text is MidavelChat-styled; colour uses [MidavelChat.colors.textSecondary].
 */
@Composable
private fun TabPlaceholder(name: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "$name — placeholder",
            style = MidavelChat.typography.bodyLarge,
            color = MidavelChat.colors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

// -------------------------------------------------------------------------
// Bottom tab bar
// -------------------------------------------------------------------------

/**
 * Custom bottom tab bar rendered from [MidavelChat] tokens.
 *
 * Layout: [Row] with [SpaceBetween] arrangement. Each [TabId.entries] entry renders as a
 * [ChatIconButton] with an emoji glyph and a label below it. The active entry gets a
 * [MidavelChat.colors.navActiveBg] background and the button's `toggled` styling; its label
 * text turns [MidavelChat.colors.primary].
 *
 * The bar background is [MidavelChat.colors.tabBar].
 *
 * @param active          the [TabId] of the currently active tab (drives the active style).
 * @param chatUnreadCount unread count shown as a badge on the Chat tab.
 * @param onSelect        callback fired when the user taps a tab.
 * @param modifier        applied to the root [Row].
 */
@Composable
private fun AppShellBottomBar(
    active: TabId,
    chatUnreadCount: Int,
    onSelect: (TabId) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes before background, so the navigation-bar inset padding sits
    // outside the tabBar colour. The strip behind the system bar shows the Surface background.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MidavelChat.colors.tabBar)
            .padding(
                horizontal = MidavelChat.spacing.sm,
                vertical = MidavelChat.spacing.xs,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar shows the tabs in TabId.entries order, so reordering TabId reorders the bar.
        TabId.entries.forEach { tab ->
            val badge = if (tab == TabId.Chat && chatUnreadCount > 0) chatUnreadCount else 0
            BottomBarTab(
                tab = tab,
                active = tab == active,
                unreadBadgeCount = badge,
                onSelect = onSelect,
            )
        }
    }
}

/**
 * A single tab item inside [AppShellBottomBar].
 *
 * Renders a [ChatIconButton] (emoji glyph, active state drives the active styling) stacked
 * above a [Text] label. When [unreadBadgeCount] > 0 a [ChatCountBadge] overlays the
 * top-end corner of the icon.
 *
 * The label colour follows the active state: [MidavelChat.colors.primary] when active,
 * [MidavelChat.colors.textMuted] otherwise.
 */
@Composable
private fun BottomBarTab(
    tab: TabId,
    active: Boolean,
    unreadBadgeCount: Int,
    onSelect: (TabId) -> Unit,
) {
    // The order matters. The outer padding spaces the tabs apart, and clip comes before background
    // so the active tint has rounded corners. The last padding keeps the icon and label inside the
    // tint.
    Column(
        modifier = Modifier
            .padding(horizontal = MidavelChat.spacing.xs)
            .clip(RoundedCornerShape(MidavelChat.radius.md))
            .background(
                if (active) MidavelChat.colors.navActiveBg else Color.Transparent
            )
            .padding(MidavelChat.spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Wrap the icon button in a Box so ChatCountBadge can be anchored to its top-end corner.
        // The Box's size is determined by the icon button; the Badge floats over the corner.
        Box(contentAlignment = Alignment.TopEnd) {
            // The accessibility description reuses the visible title, so screen readers announce
            // the same name the label shows.
            ChatIconButton(
                contentDescription = tabTitle(tab),
                size = ChatIconButtonSize.Md,
                onClick = remember(tab, onSelect) { { onSelect(tab) } },
                toggled = active,
            ) { androidx.compose.material3.Text(text = tabGlyph(tab)) }
            if (unreadBadgeCount > 0) {
                ChatCountBadge(count = unreadBadgeCount, variant = ChatBadgeVariant.Danger)
            }
        }
        androidx.compose.material3.Text(
            text = tabTitle(tab),
            style = MidavelChat.typography.labelSmall,
            color = if (active) MidavelChat.colors.primary else MidavelChat.colors.textMuted,
        )
    }
}

// -------------------------------------------------------------------------
// Tab metadata helpers
// -------------------------------------------------------------------------

/**
 * Display label for each [TabId].
 */
fun tabTitle(tab: TabId): String = when (tab) {
    // This when is an expression over every TabId, so adding a TabId fails to compile until it has
    // a title here and a glyph in tabGlyph.
    TabId.Chat -> "Chat"
    TabId.Work -> "Work"
    TabId.Shop -> "Shop"
    TabId.Updates -> "Updates"
    TabId.Settings -> "Settings"
}

/**
 * Emoji glyph for each [TabId] used as the tab-bar icon.
 */
fun tabGlyph(tab: TabId): String = when (tab) {
    TabId.Chat -> "💬"
    TabId.Work -> "💼"
    TabId.Shop -> "🛒"
    TabId.Updates -> "📣"
    TabId.Settings -> "⚙️"
}
