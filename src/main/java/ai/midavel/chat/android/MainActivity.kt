/*
 * Wires this activity into the dependency graph and shows the UI. Adapters that need the activity
 * are built first and loaded as a Koin module before the root component is resolved, so anything
 * resolved from then on gets them. The root receives a Decompose context from this activity, and
 * the theme flow drives recomposition of the whole tree. URIs from the launch intent and from
 * later intents are passed to the root as strings.
 */
package ai.midavel.chat.android

import ai.midavel.chat.android.ui.RootContent
import ai.midavel.chat.client.shared.calling.CallPermissionManager
import ai.midavel.chat.client.shared.chat.AttachmentPicker
import ai.midavel.chat.client.shared.chat.VoiceNoteRecorder
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.RootComponent
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachmentExporter
import ai.midavel.chat.client.shared.nav.chat.VoiceNotePlayer
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.client.shared.theme.ThemePreferences
import ai.midavel.chat.uikit.theme.ChatTheme
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.arkivanov.decompose.defaultComponentContext
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.core.context.loadKoinModules
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * The app's one screen. Creates the Android adapters that need this activity (they register for
 * activity results, so before it starts) and binds them in place of the no-op ones, then builds
 * the root component and shows it in the theme the user chose. `midavel-chat://` links, at launch
 * or later, go to the root.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate; onNewIntent only reaches an existing activity, after onCreate has assigned
     * it.
     */
    private lateinit var root: RootComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val logger = get<SanitisingLogger>()
        val attachmentPicker = AndroidAttachmentPicker(this, logger)
        val voiceNoteRecorder = AndroidVoiceNoteRecorder(this, logger)
        val voiceNotePlayer = AndroidVoiceNotePlayer(this, logger)
        val exporter = AndroidDownloadedAttachmentExporter(this, logger)
        val permissions = AndroidCallPermissionManager(this, logger)
        // Runs before the root is resolved below, so the root graph resolves these five interfaces
        // to the adapters created just above.
        loadKoinModules(
            module {
                single<AttachmentPicker> { attachmentPicker }
                single<VoiceNoteRecorder> { voiceNoteRecorder }
                single<VoiceNotePlayer> { voiceNotePlayer }
                single<DownloadedAttachmentExporter> { exporter }
                single<CallPermissionManager> { permissions }
            },
        )
        root = get { parametersOf(defaultComponentContext()) }
        val themePreferences = get<ThemePreferences>()
        // Reload runs in the background on the activity's scope; until it updates themeMode, the
        // first frames use whatever mode the flow already holds.
        lifecycleScope.launch { themePreferences.reload() }
        val urlOpener = get<UrlOpener>()
        setContent {
            val themeMode by themePreferences.themeMode.collectAsState()
            ChatTheme(useDarkTheme = themeMode.resolveDark(isSystemInDarkTheme())) {
                RootContent(root, urlOpener)
            }
        }
        // Only on a fresh start: when the activity is recreated, savedInstanceState is non-null
        // and the same launching intent is not handled a second time.
        if (savedInstanceState == null) handleDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Uses the intent passed in; the activity's own intent property still holds the launching
        // one.
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // An intent without a data URI does nothing; the whole URI string goes to the root, which
        // decides what it means.
        intent?.dataString?.let { root.handleDeepLink(it) }
    }
}
