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
import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.SignedInDevice
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.textsOnScreen
import ai.midavel.chat.testing.waitFor
import ai.midavel.chat.testing.waitForText
import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat thread jobs through MainActivity, in a chat a peer wrote to or the app's store made. */
@RunWith(AndroidJUnit4::class)
class ChatThreadTest {
    /**
     * An empty rule launches no activity by itself; launchSignedIn starts MainActivity only after
     * the session is stored, so the app opens already signed in.
     */
    private val ui = createEmptyComposeRule()

    /**
     * freshGraph is the outer rule, so its after() runs last, once the compose rule has torn down.
     * Only then does it finish leftover activities and stop Koin.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    /**
     * A getter, not a stored value: it looks ConversationStore up in GlobalContext at each use. It
     * therefore always reads the graph of the test that is running.
     */
    private val store get() = GlobalContext.get().get<ConversationStore>()

    /**
     * Blocks the test thread until the store returns the conversation's messages. Tests use it to
     * check what the UI actually persisted.
     */
    private fun messages(id: String): List<ChatMessage> = runBlocking { store.loadMessages(id) }

    /** Opens the chat [peer] wrote [texts] into, once the last one shows in the list. */
    private fun openChatFrom(me: SignedInDevice, peer: Peer, vararg texts: String): String {
        // The peer sends every text before anything waits. Only the last text is awaited in the
        // list, and it is the one the row shows as the preview.
        texts.forEach { peer.send(me, it) }
        ui.waitForText(texts.last())
        // The conversation row is titled with the peer's user id, so clicking that text opens the
        // chat.
        ui.onNodeWithText(peer.userId).performClick()
        // The composer placeholder showing means the thread screen is open.
        ui.waitForText("Type a message")
        // The returned conversation id is the key that messages and conversation use to read the
        // store.
        return peer.chatWith(me)
    }

    private fun type(text: String) = ui.field("Type a message").performTextInput(text)

    private fun send() = ui.onNodeWithContentDescription("Send message").performClick()

    /**
     * Items are looked up only after the header's overflow menu has been opened, because they are
     * not in the tree before that.
     */
    private fun overflow(action: String) {
        ui.onNodeWithContentDescription("More conversation actions").performClick()
        ui.onNodeWithText(action).performClick()
    }

    @Test
    fun readAConversationWithDateHeaders() {
        val me = ui.launchSignedIn("+255712100101")
        openChatFrom(me, Peer("+255712100102"), "Older line", "Newer line")
        ui.waitForText("Newer line")
        // onFirst because the same text can show more than once. The check is only that at least
        // one node reads "Today".
        ui.onAllNodes(hasText("Today")).onFirst().assertExists()
        fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // The older line's top must be above the newer one's, so the thread reads oldest first
        // from top to bottom.
        assertTrue(top("Older line") < top("Newer line"))
    }

    @Test
    fun keepADraftPerChat() {
        ui.launchSignedIn("+255712100103")
        // Both chats are made straight in the store, without any peer message, so their rows show
        // only the peer ids.
        runBlocking {
            store.createOneOnOne("u-draft-a")
            store.createOneOnOne("u-draft-b")
        }
        // Waits for the second chat created; once it shows, the test can open the first.
        ui.waitForText("u-draft-b")
        ui.onNodeWithText("u-draft-a").performClick()
        type("half a thought")
        ui.onNodeWithContentDescription("Back to conversations").performClick()
        // The list marks the first chat with "Draft" once the test leaves it with unsent text.
        ui.waitForText("Draft")
        ui.onNodeWithText("u-draft-b").performClick()
        ui.waitForText("Type a message")
        // The draft belongs to the first chat only, so the second chat's composer must not show
        // it.
        ui.onNodeWithText("half a thought").assertDoesNotExist()
        ui.onNodeWithContentDescription("Back to conversations").performClick()
        ui.onNodeWithText("u-draft-a").performClick()
        // Back in the first chat, the composer shows the draft again.
        ui.waitForText("half a thought")
    }

    @Test
    fun replyToAMessage() {
        val me = ui.launchSignedIn("+255712100104")
        val ann = Peer("+255712100105")
        val id = openChatFrom(me, ann, "Coffee later?")
        ui.longPress("Coffee later?")
        ui.onNodeWithText("Reply").performClick()
        // The composer shows the quoted message above the input before sending.
        ui.waitForText("\u21AA Coffee later?")
        type("Yes please")
        send()
        // The sent bubble shows the quote line and the reply on two lines.
        ui.waitForText("\u21AA Coffee later?\nYes please")
        val question = messages(id).first { it.plaintext == "Coffee later?" }
        // The reply's replyToMessageId in the store must be the id of the message that was quoted.
        assertEquals(question.id, messages(id).first { it.plaintext == "Yes please" }.replyToMessageId)
        // The peer's inbox must receive the reply text, which proves it went through the gateway
        // and not only into the local store.
        ui.eventually { ann.inbox().any { it.first == "Yes please" } }
    }

    @Test
    fun editMyMessage() {
        val me = ui.launchSignedIn("+255712100106")
        val id = openChatFrom(me, Peer("+255712100107"), "Say something")
        type("Helo wrld")
        send()
        ui.waitForText("Helo wrld")
        ui.longPress("Helo wrld")
        ui.onNodeWithText("Edit").performClick()
        // After Edit, the old text shows both in the bubble and in the composer. Requiring a
        // set-text action selects the composer, and replacement swaps the whole text.
        ui.onNode(hasSetTextAction() and hasText("Helo wrld")).performTextReplacement("Hello world")
        send()
        // An edited bubble shows "(edited)" on a line under the new text.
        ui.waitForText("Hello world\n(edited)")
        // single also fails if the edit left a second stored message holding the corrected text.
        assertTrue(messages(id).single { it.plaintext == "Hello world" }.editedAtMs != null)
    }

    @Test
    fun deleteAMessageForMe() {
        val me = ui.launchSignedIn("+255712100108")
        val id = openChatFrom(me, Peer("+255712100109"), "Keep this", "Drop this")
        ui.longPress("Drop this")
        // The first "Delete" is the message menu item. The second, after "Delete message?" shows,
        // is the dialog's button. By then the menu has closed, so only one node matches.
        ui.onNodeWithText("Delete").performClick()
        ui.onNodeWithText("Delete message?").assertExists()
        ui.onNodeWithText("Delete").performClick()
        ui.gone("Drop this")
        // Only the kept message remains in the store, so the deletion is persisted and not just
        // hidden.
        assertEquals(listOf("Keep this"), messages(id).map { it.plaintext })
    }

    @Test
    fun starAMessageAndUnstarItFromTheStarredList() {
        val me = ui.launchSignedIn("+255712100110")
        val id = openChatFrom(me, Peer("+255712100111"), "Remember this", "Not this")
        ui.longPress("Remember this")
        ui.onNodeWithText("Star").performClick()
        // A starred bubble shows its text with a star prefix.
        ui.waitForText("★ Remember this")
        overflow("Starred messages")
        ui.waitForText("Remember this")
        // The text can be matched both in the thread and in the starred list, hence onFirst. A
        // long press on the starred entry unstars it.
        ui.onAllNodes(hasText("Remember this")).onFirst().performTouchInput { longClick() }
        // Passes once no stored message of the chat is starred.
        ui.eventually { messages(id).none { it.starred } }
    }

    @Test
    fun reactWithAnEmoji() {
        val me = ui.launchSignedIn("+255712100112")
        openChatFrom(me, Peer("+255712100113"), "Great news")
        // Tapping the message opens the choice of emoji to react with. Several nodes may carry the
        // same description, so the first one is used.
        ui.onNodeWithText("Great news").performClick()
        ui.onAllNodes(hasContentDescription("Insert emoji \uD83C\uDF89")).onFirst().performClick()
        // The chosen emoji must show at least twice among all on-screen texts, not just once.
        ui.eventually { ui.textsOnScreen().count { it == "\uD83C\uDF89" } >= 2 }
    }

    @Test
    fun copyTextCopyALinkAndOpenIt() {
        val me = ui.launchSignedIn("+255712100114")
        val link = "https://example.org/page"
        openChatFrom(me, Peer("+255712100115"), "Plain words", link)
        // The link first: the copy toasts cover the thread while they show. The link is the whole
        // text and the tap its first character, which Robolectric's stand-in text metrics keep.
        ui.onNodeWithText(link, useUnmergedTree = true).performTouchInput { click(Offset(1f, centerY)) }
        ui.eventually {
            // peekNextStartedActivity reads Robolectric's record of started intents without taking
            // it, so each retry of eventually sees the same intent. A VIEW intent carrying the
            // link means the link was opened.
            val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity()
            started?.action == Intent.ACTION_VIEW && started.dataString == link
        }
        // Long presses beside the bubble, on its row: a link's text takes presses for itself.
        fun pressBeside(text: String) = ui.onNodeWithText(text).performTouchInput { longClick(Offset(width - 5f, height / 2f)) }
        // Copying the link comes second, as the first comment says, after it has been opened.
        pressBeside(link)
        ui.onNodeWithText("Copy link").performClick()
        ui.eventually { clipboardText() == link }
        pressBeside("Plain words")
        // "Copy link" is offered only for a message that holds a link; plain text gets only
        // "Copy".
        ui.onNodeWithText("Copy link").assertDoesNotExist()
        ui.onNodeWithText("Copy").performClick()
        ui.eventually { clipboardText() == "Plain words" }
    }

    @Test
    fun messageInfo() {
        val me = ui.launchSignedIn("+255712100116")
        openChatFrom(me, Peer("+255712100117"), "When did this come?")
        ui.longPress("When did this come?")
        ui.onNodeWithText("Message info").performClick()
        // "Sent" showing means the info view has opened. Delivered and Read rows are then expected
        // beside it.
        ui.waitForText("Sent")
        ui.onNodeWithText("Delivered").assertExists()
        ui.onNodeWithText("Read").assertExists()
    }

    @Test
    fun searchInAChat() {
        val me = ui.launchSignedIn("+255712100118")
        openChatFrom(me, Peer("+255712100119"), "apple pie", "banana bread", "Apple tart")
        ui.onNodeWithContentDescription("Search in chat").performClick()
        // The query matches "apple pie" and "Apple tart" but not "banana bread", so matching
        // ignores case.
        ui.field("Search in chat").performTextInput("apple")
        ui.gone("banana bread")
        // With two matches the counter starts at "1 of 2".
        ui.waitForText("1 of 2")
        ui.onNodeWithContentDescription("Previous match (older)").performClick()
        // Pressing "Previous match (older)" moves from 1 to 2, so match 1 is the newer "Apple
        // tart" and counting runs from newest to oldest.
        ui.waitForText("2 of 2")
    }

    @Test
    fun headerPinMuteAndArchive() {
        val me = ui.launchSignedIn("+255712100120")
        val id = openChatFrom(me, Peer("+255712100121"), "Header actions")
        overflow("Pin chat")
        ui.eventually { conversation(id)?.pinned == true }
        overflow("Mute chat")
        // Picking the "1 day" length sets mutedUntilMs in the store and makes the header show a
        // muted note.
        ui.onNodeWithText("1 day").performClick()
        ui.eventually { conversation(id)?.mutedUntilMs != null }
        ui.waitFor(hasText("Notifications muted", substring = true))
        // After unmuting, mutedUntilMs goes back to null, and the menu offers "Unmute chat" only
        // while muted.
        overflow("Unmute chat")
        ui.eventually { conversation(id)?.mutedUntilMs == null }
        overflow("Archive chat")
        ui.eventually { conversation(id)?.archived == true }
    }

    @Test
    @Config(qualifiers = NARROW_PHONE)
    fun headerRenameClearAndDelete() {
        val me = ui.launchSignedIn("+255712100122")
        val ann = Peer("+255712100123")
        val id = openChatFrom(me, ann, "To be cleared")
        overflow("Set nickname")
        ui.dialogField().performTextInput("Annie")
        ui.onNodeWithText("Save").performClick()
        // The header takes the nickname in place of the peer's id.
        ui.waitForText("Annie")
        overflow("Clear chat")
        ui.onNodeWithText("Clear").performClick()
        // Clearing removes the messages but keeps the chat open, so the delete that follows still
        // has a header menu.
        ui.gone("To be cleared")
        overflow("Delete chat")
        ui.onNodeWithText("Delete").performClick()
        // Deleting the chat returns to the conversation list, whose "New chat" action then shows,
        // and the store drops the conversation.
        ui.waitForText("New chat")
        ui.eventually { conversation(id) == null }
    }

    @Test
    @Config(qualifiers = NARROW_PHONE)
    fun groupMembersViewAddRemoveAndMessageOne() {
        ui.launchSignedIn("+255712100124")
        val group = runBlocking { store.createGroup(listOf("u-amy", "u-bob")) }
        // A group with no name is listed under its member ids joined by ", ".
        ui.waitForText("u-amy, u-bob")
        ui.onNodeWithText("u-amy, u-bob").performClick()
        // The member count opens the member list; the dialog field there adds a member by user id.
        ui.onNodeWithText("2 members").performClick()
        ui.dialogField().performTextInput("u-cat")
        ui.onNodeWithText("Add").performClick()
        // The new member is appended, giving the order u-amy, u-bob, u-cat.
        ui.eventually { conversation(group.id)?.memberUserIds == listOf("u-amy", "u-bob", "u-cat") }
        ui.waitForText("u-cat")
        // With that order, the third "Remove member" button belongs to u-cat. The confirmation's
        // "Remove" then takes the list back to two members.
        ui.onAllNodes(hasContentDescription("Remove member"))[2].performClick()
        ui.onNodeWithText("Remove").performClick()
        ui.eventually { conversation(group.id)?.memberUserIds == listOf("u-amy", "u-bob") }
        // A long press on a member opens a one-on-one chat with them. The store then holds a
        // conversation whose peerUserId is u-bob, and its header shows the presence line.
        ui.onNodeWithText("u-bob").performTouchInput { longClick() }
        ui.eventually { store.conversations().value.any { it.peerUserId == "u-bob" } }
        ui.waitForText("Last seen recently")
    }

    @Test
    fun leaveAGroup() {
        ui.launchSignedIn("+255712100125")
        val group = runBlocking { store.createGroup(listOf("u-dan", "u-eve")) }
        ui.waitForText("u-dan, u-eve")
        ui.onNodeWithText("u-dan, u-eve").performClick()
        overflow("Leave group")
        ui.onNodeWithText("Leave").performClick()
        ui.waitForText("New chat")
        // Leaving the group returns to the list and removes the group conversation from the store.
        ui.eventually { conversation(group.id) == null }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            // Reading the lazy property starts the one gateway for this JVM and sets the URL
            // system properties before any test's application reads them.
            AppUnderTest.gateway
        }
    }
}
