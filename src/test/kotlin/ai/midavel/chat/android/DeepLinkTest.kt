/*
 * Checks how MainActivity handles chat deep links. A link that arrives before the bootstrap step
 * is finished opens its chat once the user continues. A link to a conversation the store does not
 * know, delivered to a running activity, leaves the user on the Chat tab. Each test gets a fresh
 * graph through the outer rule, and links are built by one helper.
 */
package ai.midavel.chat.android

import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.storeSignedIn
import ai.midavel.chat.testing.waitFor
import ai.midavel.chat.testing.waitForText
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

@RunWith(AndroidJUnit4::class)
class DeepLinkTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    /**
     * Builds an explicit VIEW intent for a midavel-chat URI; the class is set so the intent goes
     * straight to MainActivity without intent resolution.
     */
    private fun link(conversationId: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("midavel-chat://chat/conversations/$conversationId"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test
    fun linkOpenedBeforeSignInOpensTheChatAfterwards() {
        // Stored as signed in but with pastBootstrap false, so launch stops at the bootstrap
        // screen with its Continue button.
        storeSignedIn("+255712140011", pastBootstrap = false)
        // The conversation is created before launch, so its id is known when the link is built.
        val conversation = runBlocking { GlobalContext.get().get<ConversationStore>().createOneOnOne("u255712140012") }
        ActivityScenario.launch<MainActivity>(link(conversation.id))
        ui.onNodeWithText("Continue").performClick()
        // The chat's message field appearing right after Continue shows the link was kept through
        // the bootstrap step.
        ui.waitForText("Type a message")
    }

    @Test
    fun unknownConversationFallsBackToTheChatTab() {
        ui.launchSignedIn("+255712140013")
        // Moving to Settings first means a later Chat selection can only come from handling the
        // link.
        ui.onNodeWithContentDescription("Settings").performClick()
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // The link is delivered to the already running activity through onNewIntent instead of a
        // new launch.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link("conv-unknown"))
        ui.waitFor(hasContentDescription("Chat") and hasStateDescription("selected"))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
