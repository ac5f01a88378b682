package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.calling.CallState
import ai.midavel.chat.client.shared.nav.chat.ChatTabComponent
import ai.midavel.chat.client.shared.nav.settings.SettingsTabComponent
import ai.midavel.chat.client.shared.nav.updates.UpdatesTabComponent
import com.arkivanov.decompose.router.pages.ChildPages
import kotlinx.coroutines.flow.StateFlow

/**
 * The signed-in app: one page per [TabId], the chat unread badge, and the call in progress.
 */
interface AppShellComponent {
    val pages: StateFlow<ChildPages<*, Tab>>

    /** Unread messages over all chats, for the Chat tab's badge. */
    val chatUnreadCount: StateFlow<Int>

    val callState: StateFlow<CallState>

    fun selectTab(tab: TabId)

    /** Shows the Chat tab with [conversationId] open. */
    fun openConversation(conversationId: String)

    fun connectCall()
    fun declineCall()
    fun hangUp()
    fun toggleMute()
    fun toggleSpeaker()
    fun toggleVideo()
    fun dismissCall()

    /** One page of the shell. */
    sealed interface Tab {
        val id: TabId

        data class Chat(val component: ChatTabComponent) : Tab {
            override val id: TabId = TabId.Chat
        }

        data class Work(val component: WorkTabComponent) : Tab {
            override val id: TabId = TabId.Work
        }

        data class Shop(val component: ShopTabComponent) : Tab {
            override val id: TabId = TabId.Shop
        }

        data class Updates(val component: UpdatesTabComponent) : Tab {
            override val id: TabId = TabId.Updates
        }

        data class Settings(val component: SettingsTabComponent) : Tab {
            override val id: TabId = TabId.Settings
        }
    }
}
