package ai.midavel.chat.testing

import ai.midavel.chat.stubs.gateway.StandInGateway
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin

/**
 * The app under test and the stand-in gateway it talks to: one gateway per test JVM on a free
 * loopback port, named to the app before MidavelChatApp starts (call [gateway] from a
 * `@BeforeClass`). Each test gets a fresh Koin graph.
 */
object AppUnderTest {
    val gateway: StandInGateway by lazy {
        StandInGateway().start().also {
            System.setProperty("midavel.gatewayBaseUrl", it.baseUrl)
            System.setProperty("midavel.realtimeBaseUrl", it.realtimeUrl)
        }
    }

    /** Stops the app's Koin graph after each test, so the next one starts its own. */
    val freshGraph = object : ExternalResource() {
        override fun after() {
            stopKoin()
        }
    }
}

/** Every text on screen, in layout order. */
fun SemanticsNodeInteractionsProvider.textsOnScreen(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
