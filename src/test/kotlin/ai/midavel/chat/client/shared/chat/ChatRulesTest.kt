/*
 * Checks chat rules in two ways. Directly, it fills the app's ConversationStore and ChatDraftStore
 * from Koin and reads ChatListComponentImpl's filtered list. End to end, a Peer posts through the
 * gateway to the signed-in app, and the test watches the stored conversation or the server's
 * delivery records. The store and koin getters resolve from GlobalContext on every read, so they
 * see the graph of the current test. Waits go through eventually, which idles the main looper
 * between checks.
 */
package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.nav.chat.ChatListComponentImpl
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/**
 * The rules the chat jobs rest on: chat-list ordering, chips and search over the app's SQLDelight
 * store, and, in the running app, the archive policy on inbound messages and the delivered and
 * read receipts under the read-receipt setting.
 */
@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    private val koin get() = GlobalContext.get()
    private val store get() = koin.get<ConversationStore>()

    /**
     * Appends one message at atMs and blocks until it is stored, so the next step sees it.
     */
    private fun ConversationStore.say(conversationId: String, text: String, atMs: Long) = runBlocking {
        appendMessage(conversationId, ChatMessage(text, conversationId, "d-peer", "application", text, atMs))
    }

    @Test
    fun chatListOrderingChipsAndSearch() {
        val s = store
        // Three 1:1 chats and one group get messages at distinct times, which fixes the
        // newest-first order: new (3000), group (2500), mid (2000), old (1000).
        val (old, mid, new) = runBlocking { listOf("u-old", "u-mid", "u-new").map { s.createOneOnOne(it).id } }
        val group = runBlocking { s.createGroup(listOf("u-x", "u-y")).id }
        s.say(old, "oldest", 1_000)
        s.say(mid, "middle", 2_000)
        s.say(group, "group talk", 2_500)
        s.say(new, "Lunch at noon", 3_000)
        val drafts = koin.get<ChatDraftStore>()
        // old is pinned and retitled "Book club", mid is archived, and new is muted and read.
        // group's timed mute ends at 1 ms, long past, and group holds a draft.
        runBlocking {
            s.setPinned(old, true)
            s.setArchived(mid, true)
            s.setMuted(new, true)
            s.setMutedUntil(group, 1L)
            s.markRead(new)
            s.setTitle(old, "Book club")
            drafts.save(group, "unsent")
        }
        // Built by hand with a fresh lifecycle registry and no-op navigation, over the same stores
        // the app uses.
        val list = ChatListComponentImpl(
            componentContext = DefaultComponentContext(LifecycleRegistry()),
            scope = CoroutineScope(Dispatchers.Default),
            store = s,
            draftStore = drafts,
            onOpen = {},
            onOpenArchived = {},
        )
        // Waits until the filtered ids equal ids, in exactly this order.
        fun shows(vararg ids: String) = ui.eventually { list.filteredConversations.value.map { it.id } == ids.toList() }

        // Pinned first, then newest first; archived left out.
        shows(old, new, group)
        // The unread filter drops new, which markRead cleared; old and group keep their unread
        // messages.
        list.setShowUnreadOnly(true)
        shows(old, group)
        list.setShowUnreadOnly(false)
        list.setShowGroupsOnly(true)
        shows(group)
        list.setShowGroupsOnly(false)
        // A timed mute that has run out no longer counts as muted.
        list.setShowMutedOnly(true)
        // new is the only chat still muted, because group's mute time is already past.
        shows(new)
        list.setShowMutedOnly(false)
        list.setShowPinnedOnly(true)
        shows(old)
        list.setShowPinnedOnly(false)
        list.setShowDraftsOnly(true)
        shows(group)
        list.setShowDraftsOnly(false)

        // Search matches title, peer id and preview, ignoring case, and reaches archived chats.
        list.setSearchQuery("  BOOK ")
        // "  BOOK " matches the title "Book club" once trimmed and compared without case.
        shows(old)
        list.setSearchQuery("lunch")
        shows(new)
        list.setSearchQuery("u-mid")
        // "u-mid" finds mid even though it is archived and left out of the plain list.
        shows(mid)
        // A blank query gives the unsearched list again, with the archived chat hidden.
        list.setSearchQuery(" ")
        shows(old, new, group)
        // mid is the only archived chat.
        assertEquals(1, list.archivedCount.value)
    }

    @Test
    fun anInboundMessageUnarchivesAChat() {
        val me = ui.launchSignedIn("+255712100201")
        val ann = Peer("+255712100202")
        val id = ann.chatWith(me)
        ann.send(me, "first")
        ui.eventually { conversation(id) != null }
        // The chat is archived only after the first message is stored, so the second inbound
        // message is what must clear the flag.
        runBlocking { store.setArchived(id, true) }
        ann.send(me, "second")
        ui.eventually { conversation(id)?.archived == false }
    }

    @Test
    fun liveMessagesAreAcknowledgedAndReadReceiptsSent() {
        val me = ui.launchSignedIn("+255712100203")
        val ann = Peer("+255712100204")
        // A client for the app's own device, to read the server's delivery and read records for
        // it.
        val myMessaging = MessagingClient(me.http(AppUnderTest.gateway))
        ann.send(me, "before opening")
        ui.waitForText("before opening")
        ui.onNodeWithText(ann.userId).performClick()
        ui.waitForText("Type a message")

        // Acknowledging delivery again changes nothing and answers with the record's read time.
        fun readAt(messageId: String) = runBlocking { myMessaging.markDelivered(messageId, 1L).readAtMs }

        val seen = ann.send(me, "seen live")
        ui.waitForText("seen live")
        // An empty inbox shows the app acknowledged the live message, and a non-null read time
        // shows a read receipt went out while the thread was open.
        ui.eventually { runBlocking { myMessaging.fetchInbox().pending.isEmpty() } }
        ui.eventually { readAt(seen) != null }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
