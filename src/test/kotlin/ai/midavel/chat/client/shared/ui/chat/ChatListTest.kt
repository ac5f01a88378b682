/*
 * Covers the chat list through MainActivity: search, filter chips, marking read, the long-press
 * actions, the archived list and starting new chats. Chats are seeded either by Peer senders
 * through the gateway or by writing to the ConversationStore in the Koin graph. Results are
 * checked both on screen and in the stored Conversation rows. waitUntilStored is the shared wait
 * for a row to reach a given state. Its predicate receives null while no row exists, which the
 * delete test relies on.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.longPress
import ai.midavel.chat.client.shared.chat.gone
import ai.midavel.chat.client.shared.chat.conversation
import ai.midavel.chat.client.shared.chat.clipboardText
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.NARROW_PHONE
import ai.midavel.chat.client.shared.chat.Peer
import ai.midavel.chat.client.shared.chat.dialogField
import ai.midavel.chat.client.shared.chat.eventually
import ai.midavel.chat.client.shared.chat.field
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config

/** The chat list jobs through MainActivity, with chats seeded by peers or the app's own store. */
@RunWith(AndroidJUnit4::class)
class ChatListTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    /**
     * A getter, so it reads the store of the graph built for the current test.
     */
    private val store get() = GlobalContext.get().get<ConversationStore>()

    /**
     * The predicate comes first and must cope with null, because conversation(id) returns null
     * before the row exists and after it is deleted.
     */
    private fun waitUntilStored(what: (Conversation?) -> Boolean, id: String) = ui.eventually { what(conversation(id)) }

    @Test
    fun browseAndSearchChats() {
        val me = ui.launchSignedIn("+255712100001")
        val ann = Peer("+255712100002")
        val ben = Peer("+255712100003")
        ann.send(me, "Hi from Ann")
        ben.send(me, "Hi from Ben")
        ui.waitForText("Hi from Ann")
        ui.waitForText("Hi from Ben")
        // An upper-case query still finds "Hi from Ben", so the search ignores case and matches
        // message previews as well as titles.
        ui.onNode(hasSetTextAction()).performTextInput("FROM BEN")
        ui.gone("Hi from Ann")
        ui.onNodeWithText(ben.userId).assertExists()
    }

    @Test
    fun filterChipsNarrowTheList() {
        val me = ui.launchSignedIn("+255712100004")
        runBlocking {
            // Seeded straight into the store with made-up user IDs. These local chats need no real
            // peer.
            store.createOneOnOne("u-solo")
            store.createGroup(listOf("u-g1", "u-g2"))
        }
        ui.waitForText("u-solo")
        ui.onNodeWithText("Groups").performClick()
        ui.gone("u-solo")
        // A group without a name is titled by its member IDs, joined with a comma and a space.
        ui.onNodeWithText("u-g1, u-g2").assertExists()
    }

    @Test
    fun markAllChatsRead() {
        val me = ui.launchSignedIn("+255712100005")
        val ann = Peer("+255712100006")
        ann.send(me, "Unread one")
        // chatWith gives this pair's conversation ID, which is used to look up the stored row.
        waitUntilStored({ it?.unreadCount == 1 }, ann.chatWith(me))
        ui.onNodeWithText("Mark all read").performClick()
        waitUntilStored({ it?.unreadCount == 0 }, ann.chatWith(me))
        ui.waitForText("Marked as read")
    }

    @Test
    fun longPressReadUnreadPinAndTimedMute() {
        val me = ui.launchSignedIn("+255712100007")
        val ann = Peer("+255712100008")
        val id = ann.chatWith(me)
        ann.send(me, "Pin me")
        waitUntilStored({ it?.unreadCount == 1 }, id)
        ui.longPress(ann.userId)
        ui.onNodeWithText("Mark as read").performClick()
        waitUntilStored({ it?.unreadCount == 0 }, id)
        ui.longPress(ann.userId)
        ui.onNodeWithText("Mark as unread").performClick()
        // Accepts any positive count after "Mark as unread", not exactly 1.
        waitUntilStored({ it!!.unreadCount > 0 }, id)
        ui.longPress(ann.userId)
        ui.onNodeWithText("Pin chat").performClick()
        waitUntilStored({ it?.pinned == true }, id)
        ui.longPress(ann.userId)
        ui.onNodeWithText("Mute chat").performClick()
        // The time is taken before the duration tap, so the stored end must be at least 8 hours
        // later.
        val before = System.currentTimeMillis()
        ui.onNodeWithText("8 hours").performClick()
        waitUntilStored({ it?.mutedUntilMs != null }, id)
        // 8 × 3,600,000 ms = 28,800,000 ms. For example, before = 1,000,000 requires mutedUntilMs
        // ≥ 29,800,000.
        assertTrue(conversation(id)!!.mutedUntilMs!! >= before + 8 * 3_600_000L)
        ui.longPress(ann.userId)
        ui.onNodeWithText("Unmute chat").performClick()
        // Unmuting must clear both the muted flag and the end time.
        waitUntilStored({ it?.muted == false && it.mutedUntilMs == null }, id)
    }

    @Test
    fun longPressArchiveCopyIdClearAndDelete() {
        val me = ui.launchSignedIn("+255712100009")
        val ann = Peer("+255712100010")
        val id = ann.chatWith(me)
        ann.send(me, "Keep me")
        ui.waitForText("Keep me")
        ui.longPress(ann.userId)
        ui.onNodeWithText("Copy user ID").performClick()
        ui.eventually { clipboardText() == ann.userId }
        ui.longPress(ann.userId)
        ui.onNodeWithText("Clear chat").performClick()
        // This confirms the dialog that "Clear chat" opened.
        ui.onNodeWithText("Clear").performClick()
        ui.gone("Keep me")
        // The messages are gone from storage, not only from the screen.
        assertTrue(runBlocking { store.loadMessages(id) }.isEmpty())
        ui.longPress(ann.userId)
        ui.onNodeWithText("Archive chat").performClick()
        ui.waitForText("Archived chats (1)")
        // Unarchived through the store, which puts the row back in the main list for the delete
        // step.
        runBlocking { store.setArchived(id, false) }
        ui.waitForText(ann.userId)
        ui.longPress(ann.userId)
        ui.onNodeWithText("Delete chat").performClick()
        ui.onNodeWithText("Delete").performClick()
        // A null row means the conversation was removed from the store.
        waitUntilStored({ it == null }, id)
        ui.gone(ann.userId)
    }

    @Test
    fun archivedChatsListOpenAndUnarchive() {
        val me = ui.launchSignedIn("+255712100011")
        val ann = Peer("+255712100012")
        val id = ann.chatWith(me)
        ann.send(me, "Filed away")
        waitUntilStored({ it != null }, id)
        runBlocking { store.setArchived(id, true) }
        ui.onNodeWithText("Archived chats (1)").performClick()
        ui.waitForText("Filed away")
        ui.onNodeWithText(ann.userId).performClick()
        ui.waitForText("Type a message")
        ui.onNodeWithText("<").performClick()
        ui.waitForText("Unarchive")
        // Unarchive is offered once the test has left the thread with "<".
        ui.onNodeWithText("Unarchive").performClick()
        waitUntilStored({ it?.archived == false }, id)
        ui.onNodeWithText("Back").performClick()
        ui.waitForText("Filed away")
    }

    @Test
    @Config(qualifiers = NARROW_PHONE)
    fun startAOneOnOneChatByUserId() {
        val me = ui.launchSignedIn("+255712100013")
        val ann = Peer("+255712100014")
        ui.onNodeWithText("New chat").performClick()
        // The dialog's text field takes the peer's user ID.
        ui.dialogField().performTextInput(ann.userId)
        ui.onNodeWithText("Start").performClick()
        ui.waitForText("Type a message")
        ui.field("Type a message").performTextInput("First words")
        ui.onNode(androidx.compose.ui.test.hasContentDescription("Send message")).performClick()
        ui.eventually { ann.inbox().isNotEmpty() }
        // Each inbox entry pairs the message text with its envelope. single() requires exactly one
        // message.
        val (text, envelope) = ann.inbox().single()
        assertEquals("First words", text)
        // The peer reaches the same conversation ID through chatWith, so both sides agree on the
        // chat.
        assertEquals(ann.chatWith(me), envelope.conversationId)
        // Sending my own message leaves the unread count at 0.
        assertEquals(0, conversation(ann.chatWith(me))!!.unreadCount)
    }

    @Test
    @Config(qualifiers = NARROW_PHONE)
    fun startAGroupChatFromMemberIds() {
        val me = ui.launchSignedIn("+255712100015")
        val ann = Peer("+255712100016")
        val ben = Peer("+255712100017")
        ui.onNodeWithText("New chat").performClick()
        ui.onNodeWithText("Group").performClick()
        ui.dialogField().performTextInput("${ann.userId}, ${ben.userId}")
        ui.onNodeWithText("Start").performClick()
        // The header counts the two entered members.
        ui.waitForText("2 members")
        ui.field("Type a message").performTextInput("Hello group")
        ui.onNode(androidx.compose.ui.test.hasContentDescription("Send message")).performClick()
        ui.eventually { ann.inbox().isNotEmpty() && ben.inbox().isNotEmpty() }
        assertEquals("Hello group", ben.inbox().single().first)
        // Both recipients received the message under the same conversation ID.
        assertEquals(ann.inbox().single().second.conversationId, ben.inbox().single().second.conversationId)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
