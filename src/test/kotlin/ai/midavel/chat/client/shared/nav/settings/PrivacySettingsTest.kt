package ai.midavel.chat.client.shared.nav.settings

import ai.midavel.chat.client.shared.chat.conversation
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.Peer
import ai.midavel.chat.client.shared.chat.eventually
import ai.midavel.chat.client.shared.privacy.PrivacyPreferences
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/**
 * The privacy section of the Settings tab in the running app: each toggle changes what the chat
 * list and the read receipts do, reset restores the defaults, and unblock answers with its
 * placeholder.
 */
@RunWith(AndroidJUnit4::class)
class PrivacySettingsTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    private val koin get() = GlobalContext.get()
    private val store get() = koin.get<ConversationStore>()
    private val preferences get() = koin.get<PrivacyPreferences>()

    @Test
    fun hidePreviewsAndKeepArchivedChangeTheChatListUntilResetAll() {
        val me = ui.launchSignedIn("+25571250011")
        val ann = Peer("+25571250012")
        val id = ann.chatWith(me)
        ann.send(me, "Secret plans")
        ui.waitForText("Secret plans")
        ui.openSettings()
        ui.switchBeside("Hide chat list previews").tap()
        ui.switchBeside("Keep chats archived").tap()
        ui.eventually { preferences.hideChatListPreviews.value && preferences.keepArchivedOnInbound.value }

        ui.openChats()
        ui.waitForText("New message")
        ui.onNodeWithText("Secret plans").assertDoesNotExist()
        runBlocking { store.setArchived(id, true) }
        ann.send(me, "More plans")
        ui.eventually { conversation(id)?.lastMessagePreview == "More plans" }
        assertTrue(conversation(id)!!.archived)

        ui.openSettings()
        ui.onNodeWithText("Reset privacy preferences").tap()
        ui.onNodeWithText("Reset").performClick()
        ui.waitForText("Privacy preferences reset")
        // Both back off: the next message unarchives the chat and shows in the list.
        ann.send(me, "Back again")
        ui.openChats()
        ui.waitForText("Back again")
    }

    @Test
    fun noReadReceiptIsSentWhileReadReceiptsAreOff() {
        val me = ui.launchSignedIn("+25571250013")
        val ann = Peer("+25571250014")
        val id = ann.chatWith(me)
        val myMessaging = MessagingClient(me.http(AppUnderTest.gateway))
        // Acknowledging delivery again changes nothing and answers with the record's read time.
        fun readAt(messageId: String) = runBlocking { myMessaging.markDelivered(messageId, 1L).readAtMs }
        fun setReadReceipts(on: Boolean) {
            ui.openSettings()
            ui.switchBeside("Send read receipts").tap()
            ui.eventually { preferences.sendReadReceipts.value == on }
        }

        ann.send(me, "Hello")
        ui.waitForText("Hello")
        setReadReceipts(on = false)
        ui.openChats()
        ui.onNodeWithText(ann.userId).performClick()
        ui.waitForText("Type a message")
        val quiet = ann.send(me, "Read quietly")
        ui.waitForText("Read quietly")
        // Marked read here, after it was stored unread; the receipt is decided in the same step.
        ui.eventually { conversation(id)?.let { it.lastMessagePreview == "Read quietly" && it.unreadCount == 0 } == true }

        setReadReceipts(on = true)
        // The chat tab comes back as it was left, on the thread.
        ui.onNodeWithContentDescription("Chat").performClick()
        ui.waitForText("Type a message")
        val seen = ann.send(me, "Seen live")
        ui.waitForText("Seen live")
        // A receipt for the quiet message, had one gone out, would have been in before this one.
        ui.eventually { readAt(seen) != null }
        assertNull(readAt(quiet))
    }

    @Test
    fun unblockAnswersWithItsPlaceholder() {
        ui.launchSignedIn("+25571250015")
        ui.openSettings()
        // The blocked list is never fetched, so the screen has no unblock button to tap.
        ui.onNodeWithText("No blocked users").performScrollTo()
        runBlocking { settingsTab().privacy.unblock("u-anyone") }
        ui.waitForText("Unblock lands in F-identity.block-routes")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
