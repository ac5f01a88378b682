package ai.midavel.chat.testing

import ai.midavel.chat.android.MainActivity
import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.nav.BootstrapComponentImpl
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.stubs.gateway.StandInGateway
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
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

    /**
     * After each test, finishes the activities it left (their compositions would stay registered
     * with the next test's compose rule) and stops the app's Koin graph, so the next test starts
     * its own.
     */
    val freshGraph = object : ExternalResource() {
        override fun after() {
            val activities = ActivityLifecycleMonitorRegistry.getInstance()
            InstrumentationRegistry.getInstrumentation().runOnMainSync {
                Stage.entries.flatMap { activities.getActivitiesInStage(it) }.forEach { it.finish() }
            }
            shadowOf(Looper.getMainLooper()).idle()
            stopKoin()
        }
    }
}

/** Every text on screen, in layout order. */
fun SemanticsNodeInteractionsProvider.textsOnScreen(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = waitUntil(10_000) {
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text))

/**
 * Leaves this device as onboarding does once [phone] signed in (and as the bootstrap screen does
 * when [pastBootstrap]), so that the app starts signed in.
 */
fun storeSignedIn(phone: String, pastBootstrap: Boolean = true): SignedInDevice {
    val koin = GlobalContext.get()
    return runBlocking {
        AppUnderTest.gateway.signIn(phone).also {
            if (pastBootstrap) koin.get<SecureStore>().put(BootstrapComponentImpl.KEY_LANGUAGE, "en")
            koin.get<PersistedDeviceStore>().save(it.session.deviceId, it.device.signingKeyBytes())
            koin.get<SessionStore>().persist(it.session)
        }
    }
}

/** Launches the app on a device that signed in earlier as [phone], and waits for the app shell. */
fun ComposeTestRule.launchSignedIn(phone: String): SignedInDevice {
    val signedIn = storeSignedIn(phone)
    ActivityScenario.launch(MainActivity::class.java)
    waitFor(hasContentDescription("Settings"))
    return signedIn
}
