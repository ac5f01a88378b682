package ai.midavel.chat.android

import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.textsOnScreen
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire leaves it out unless asked: `mvn -B test -Dtest=AppStart`): runs
 * MidavelChatApp and MainActivity under Robolectric against the stand-in gateway, writes the first
 * screen to target/start/first-screen.png and prints the texts on it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        val view = app.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(shot)) }
        val file = File("target/start/first-screen.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("On screen:")
        app.textsOnScreen().forEach { println("  $it") }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            println("Stand-in gateway: ${AppUnderTest.gateway.baseUrl}")
        }
    }
}
