/*
 * Exercises the Updates tab end to end. Statuses are published, viewed and deleted through the
 * SDK's StatusClient by signed-in devices, and the screen is checked for the resulting posts,
 * viewers, dialogs and placeholders. Only the device started with launchSignedIn renders anything.
 * The other devices are signed in straight against AppUnderTest.gateway and act only through the
 * SDK. Posts are counted by their "Status post" content description, so waitForPosts is the point
 * where each test waits after a publish, refresh or delete.
 */
package ai.midavel.chat.client.shared.nav.updates

import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.conversation
import ai.midavel.chat.client.shared.chat.eventually
import ai.midavel.chat.client.shared.chat.NARROW_PHONE
import ai.midavel.chat.client.shared.chat.dialogField
import ai.midavel.chat.sdk.status.StatusClient
import ai.midavel.chat.sdk.status.dto.PublishAudienceEntry
import ai.midavel.chat.sdk.status.dto.PublishStatusRequest
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.SignedInDevice
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.signIn
import ai.midavel.chat.testing.waitFor
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config

/** The Updates tab of the running app against the stand-in gateway. */
@RunWith(AndroidJUnit4::class)
class UpdatesTabTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    private val gateway get() = AppUnderTest.gateway

    /**
     * The sign-in runs inside runBlocking, so the test thread waits until the second device holds
     * a session.
     */
    private fun signIn(phone: String) = runBlocking { gateway.signIn(phone) }

    /**
     * Builds a new StatusClient on the device's own http client each time, so each call goes out
     * as that device.
     */
    private fun SignedInDevice.status() = StatusClient(http(gateway))

    /** Publishes a status as [author] through the SDK, to the given devices. */
    private fun publish(author: SignedInDevice, vararg to: SignedInDevice): String {
        // A random UUID gives each post a distinct ID, and the caller gets it back to record views
        // against.
        val id = UUID.randomUUID().toString()
        // One audience entry per recipient device, keyed by device ID. The second field is the
        // same fixed string for every recipient. Passing no devices publishes to an empty
        // audience.
        val audience = to.map { PublishAudienceEntry(it.session.deviceId, "Y2lwaGVy") }
        runBlocking { author.status().publishStatus(PublishStatusRequest(id, audience)) }
        return id
    }

    private fun openUpdates() = ui.onNodeWithContentDescription("Updates").performClick()

    /**
     * Polls for up to 10 seconds until the count is exact, so the wait fails on too many posts as
     * well as too few. A count of 0 waits for the list to empty.
     */
    private fun waitForPosts(count: Int) = ui.waitUntil(10_000) {
        ui.onAllNodesWithContentDescription("Status post").fetchSemanticsNodes().size == count
    }

    @Test
    fun contactsPostsShowInTheInboxAndPullToRefreshPicksUpNewOnes() {
        val me = ui.launchSignedIn("+25571230001")
        val peer = signIn("+25571230002")
        // Published before the tab opens, so the first load already includes it.
        publish(peer, me)
        openUpdates()
        waitForPosts(1)

        publish(peer, me)
        // The swipe targets the scrollable container that holds the Streams text. Pulling it down
        // makes the tab load again and pick up the second post.
        ui.onNode(hasScrollAction() and hasAnyDescendant(hasText("Streams"))).performTouchInput { swipeDown() }
        waitForPosts(2)
    }

    @Test
    fun tappingMyStatusListsWhoViewedIt() {
        val me = ui.launchSignedIn("+25571230003")
        val peer = signIn("+25571230004")
        // Both me and the peer are in the audience: me so the post shows in my own feed, and the
        // peer so it can record a view.
        val id = publish(me, me, peer)
        runBlocking { peer.status().recordView(id) }
        openUpdates()
        waitForPosts(1)
        ui.onNodeWithContentDescription("Status post").performClick()
        ui.waitForText("Viewers")
        // A viewer row shows the first 8 characters of the viewer's device ID, matched here as a
        // substring.
        ui.waitFor(hasText(peer.session.deviceId.take(8), substring = true))
    }

    @Test
    fun deletingMyStatusRemovesItForEveryone() {
        val me = ui.launchSignedIn("+25571230005")
        val peer = signIn("+25571230006")
        publish(me, me, peer)
        openUpdates()
        waitForPosts(1)
        // The long press opens the post's menu, which holds Delete.
        ui.onNodeWithContentDescription("Status post").performTouchInput { longClick() }
        ui.onNodeWithText("Delete").performClick()
        ui.waitForText("Status deleted")
        waitForPosts(0)
        // Checked against the peer's inbox on the server, not only against the local screen.
        assertTrue(runBlocking { peer.status().fetchInbox() }.posts.isEmpty())
    }

    @Test
    @Config(qualifiers = NARROW_PHONE)
    fun publishingEndsInTheFeatureUpdateGateAndSendsNothing() {
        ui.launchSignedIn("+25571230007")
        val peer = signIn("+25571230008")
        // Creating a chat with the peer gives the publish dialog its one-device audience.
        val chat = runBlocking { GlobalContext.get().get<ConversationStore>().createOneOnOne(peer.session.userId) }
        // The audience is read from the store's list, which catches up with the insert on its own.
        ui.eventually { conversation(chat.id) != null }
        openUpdates()
        ui.onNodeWithContentDescription("Add status").performClick()
        ui.dialogField().performTextInput("Hello")
        // One device, because the peer's chat is the only one in the store.
        ui.waitForText("Will publish to 1 device · AllContacts")
        ui.onNodeWithText("Publish").performClick()
        ui.waitForText("Status publishing requires a feature update")
        ui.waitForText("Would have published to 1 device.")
        // The peer's inbox stays empty, so nothing reached the server.
        assertTrue(runBlocking { peer.status().fetchInbox() }.posts.isEmpty())
    }

    @Test
    fun socialManagerAndStreamsShowTheirPlaceholders() {
        ui.launchSignedIn("+25571230009")
        openUpdates()
        ui.waitForText("Coming in F-social-manager")
        ui.waitForText("Coming in F-streams")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
