/*
 * Drives the real MainActivity through its attachment, camera, voice-note, save and playback
 * flows, and checks what reaches the server. Each test signs in, opens a chat, and starts a system
 * picker. The picker is answered with an activity result through Robolectric's shadow activity.
 * Outgoing media is then read back from the peer's inbox and compared. For received media, the
 * peer uploads and sends first, and the test inspects the intents the app starts and the files it
 * leaves in its cache. Helpers that look up the activity need exactly one resumed MainActivity, so
 * they are only called after launchSignedIn.
 */
package ai.midavel.chat.android

import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.Peer
import ai.midavel.chat.client.shared.chat.eventually
import ai.midavel.chat.client.shared.chat.gone
import ai.midavel.chat.sdk.messaging.dto.MediaRef
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.SignedInDevice
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.waitForText
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Attachments, media and voice notes through the Android adapters MainActivity binds, with the
 * system pickers answered as activity results and the media going through the stand-in server.
 */
@RunWith(AndroidJUnit4::class)
class AttachmentAdaptersTest {
    /**
     * An empty rule launches no activity itself; each test starts the app through launchSignedIn.
     */
    private val ui = createEmptyComposeRule()

    /**
     * AppUnderTest.freshGraph is the outer rule, so it wraps the compose rule: it is applied
     * before the UI exists and finishes after the UI rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    /**
     * Eight fixed bytes used as a photo's content; tests compare them byte for byte after upload
     * and download.
     */
    private val photo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3, 4)

    /**
     * Without clearing, getUriForFile in contentUri could resolve paths against roots built for an
     * earlier test's activity. The map is reached by reflection because the field is private.
     */
    @Before
    fun forgetFileProviderRootsOfEarlierTests() {
        // FileProvider keeps its roots in a static map, which outlives each test's data directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * single() throws if no activity or more than one activity is resumed, so this only works
     * after the app has launched and while MainActivity is the only resumed activity.
     */
    private fun activity(): MainActivity =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as MainActivity

    /**
     * The shadow is fetched again on every call, so it always follows whichever MainActivity is
     * currently resumed.
     */
    private fun shadowActivity(): ShadowActivity = shadowOf(activity())

    /** Waits for the activity to start a system picker for a result and answers it. */
    private fun answerPicker(resultCode: Int, data: Intent?): Intent {
        // The peek does not consume the request, so polling with it until a picker has been
        // started leaves that request in the queue.
        ui.eventually { shadowActivity().peekNextStartedActivityForResult() != null }
        // This read consumes the request, so a later answerPicker call sees the next picker
        // instead of this one.
        val request = shadowActivity().nextStartedActivityForResult.intent
        // The result goes back with the started intent, so the activity's result callback receives
        // it as the answer to its own request.
        shadowActivity().receiveResult(request, resultCode, data)
        // The request is returned so that tests can assert its action and extras.
        return request
    }

    /**
     * A content URI of this app's FileProvider, typed by [extension], whose bytes the content
     * resolver serves (the provider's own stream needs file descriptors Robolectric can't open).
     */
    private fun contentUri(bytes: ByteArray, extension: String, type: String): Uri {
        // MimeTypeMap resolves a URI's extension to this type, which is how the app learns the
        // picked item's type, for example png becomes image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, type)
        // The file is never written; only its path is used to build the URI. The bytes come from
        // the stream registered below.
        val file = File(File(activity().cacheDir, "attachment-preview"), "picked.$extension")
        val uri = FileProvider.getUriForFile(activity(), "ai.midavel.chat.android.fileprovider", file)
        shadowOf(activity().contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    /** Opens the chat with [peer], made in the app's store. */
    private fun openChatWith(peer: Peer) {
        // runBlocking makes sure the conversation exists in the Koin graph's ConversationStore
        // before the UI is searched for it.
        runBlocking { GlobalContext.get().get<ConversationStore>().createOneOnOne(peer.userId) }
        // The chat list shows the peer's userId as the row label; clicking that row opens the
        // chat.
        ui.waitForText(peer.userId)
        ui.onNodeWithText(peer.userId).performClick()
        // The message field's placeholder appears only once the chat screen is open.
        ui.waitForText("Type a message")
    }

    /** Opens the chat [peer] sent [bytes] into as an attachment, and the attachment's preview. */
    private fun openReceived(me: SignedInDevice, peer: Peer, bytes: ByteArray, type: String, ref: MediaRef? = null) {
        // The message has empty text and only media. It uses a fresh upload of the bytes unless a
        // ref is given, which is how the checksum test injects a tampered one.
        peer.send(me, "", mediaRef = ref ?: peer.upload(me, bytes, type))
        ui.waitForText(peer.userId)
        ui.onNodeWithText(peer.userId).performClick()
        // The row label depends on the type: audio/ogg shows the voice-note label, and image/png
        // or application/pdf shows the attachment label.
        val label = if (type.startsWith("audio/")) "Voice note ready to download" else "Attachment ready to download"
        ui.waitForText(label)
        ui.onNodeWithText(label).performClick()
    }

    private fun sendAndReceiveMedia(peer: Peer): MediaRef {
        // Sending needs a staged attachment, so callers first wait for a "ready" text.
        ui.onNodeWithContentDescription("Send message").performClick()
        ui.eventually { peer.inbox().isNotEmpty() }
        // single() asserts exactly one message arrived. The second element of the pair is the
        // message, and the non-null assertion fails if it carried no media.
        return peer.inbox().single().second.mediaRef!!
    }

    @Test
    fun attachAPhotoAndSendIt() {
        // Every test signs in with, and talks to, a pair of numbers that no other test in the file
        // uses.
        ui.launchSignedIn("+255712110001")
        val ann = Peer("+255712110002")
        openChatWith(ann)
        ui.onNodeWithContentDescription("Attach a photo, document, or camera capture").performClick()
        ui.onNodeWithText("Photo").performClick()
        // The picker is answered with a content URI serving the photo bytes, typed image/png
        // through the png mapping.
        answerPicker(Activity.RESULT_OK, Intent().setData(contentUri(photo, "png", "image/png")))
        ui.waitForText("Attachment ready")
        val ref = sendAndReceiveMedia(ann)
        assertEquals("image/png", ref.contentType)
        // The bytes the peer downloads must equal the picked bytes exactly.
        assertArrayEquals(photo, ann.download(ref))
    }

    @Test
    fun attachACameraShot() {
        ui.launchSignedIn("+255712110003")
        val ann = Peer("+255712110004")
        openChatWith(ann)
        ui.onNodeWithContentDescription("Attach a photo, document, or camera capture").performClick()
        ui.onNodeWithText("Camera").performClick()
        // The camera answers with a 4×3 bitmap in the "data" extra, not with a URI.
        val shot = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        val request = answerPicker(Activity.RESULT_OK, Intent().putExtra("data", shot))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        ui.waitForText("Attachment ready")
        val ref = sendAndReceiveMedia(ann)
        // The bitmap arrives at the server as image/png. Only non-emptiness is checked because the
        // encoded bytes are not fixed.
        assertEquals("image/png", ref.contentType)
        assertTrue(ann.download(ref).isNotEmpty())
    }

    @Test
    fun aCancelledPickStagesNothing() {
        ui.launchSignedIn("+255712110005")
        openChatWith(Peer("+255712110006"))
        ui.onNodeWithContentDescription("Attach a photo, document, or camera capture").performClick()
        ui.onNodeWithText("Document").performClick()
        // The preparing text appears before the picker answers, so gone() below proves that
        // cancelling clears it.
        ui.waitForText("Preparing attachment...")
        // A cancelled result carries no data intent, hence null.
        val request = answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        ui.gone("Preparing attachment...")
        // After a cancel, no attachment is staged.
        ui.onNodeWithText("Attachment ready").assertDoesNotExist()
    }

    @Test
    fun recordAndSendAVoiceNote() {
        ui.launchSignedIn("+255712110007")
        val ann = Peer("+255712110008")
        openChatWith(ann)
        ui.onNodeWithContentDescription("Record voice note").performClick()
        // These arbitrary bytes only need to survive the round trip unchanged.
        val clip = "OggS voice".encodeToByteArray()
        val request = answerPicker(Activity.RESULT_OK, Intent().setData(contentUri(clip, "ogg", "audio/ogg")))
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, request.action)
        ui.waitForText("Voice note ready")
        val ref = sendAndReceiveMedia(ann)
        assertEquals("audio/ogg", ref.contentType)
        assertArrayEquals(clip, ann.download(ref))
    }

    @Test
    fun aRecordingOfAnotherContentTypeIsSentAsAudio() {
        ui.launchSignedIn("+255712110009")
        val ann = Peer("+255712110010")
        openChatWith(ann)
        ui.onNodeWithContentDescription("Record voice note").performClick()
        // The recorder reports video/mp4 for this content.
        answerPicker(Activity.RESULT_OK, Intent().setData(contentUri("not audio".encodeToByteArray(), "mp4", "video/mp4")))
        ui.waitForText("Voice note ready")
        // The recording still goes out as audio/3gpp, whatever type the recorder reported.
        assertEquals("audio/3gpp", sendAndReceiveMedia(ann).contentType)
    }

    @Test
    fun downloadAndPreviewAReceivedPhotoThenOpenItElsewhere() {
        val me = ui.launchSignedIn("+255712110011")
        openReceived(me, Peer("+255712110012"), photo, "image/png")
        // Images get Open but not Play; Play appears only for audio, as in playAReceivedVoiceNote.
        ui.waitForText("Open")
        ui.onNodeWithText("Play").assertDoesNotExist()
        ui.onNodeWithText("Open").performClick()
        ui.waitForText("Attachment opened")
        // nextStartedActivity consumes the chooser intent that Open started.
        val chooser = shadowActivity().nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The class-free overload of getParcelableExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        // single() requires exactly one decrypted copy in the preview cache. The view intent's URI
        // must name that file, and its bytes must equal the sent photo.
        val preview = File(activity().cacheDir, "attachment-preview").listFiles()!!.single()
        assertEquals(preview.name, view.data!!.lastPathSegment)
        assertArrayEquals(photo, preview.readBytes())
    }

    @Test
    fun saveAReceivedAttachmentToTheDevice() {
        val me = ui.launchSignedIn("+255712110013")
        val doc = "%PDF-1.4 minutes".encodeToByteArray()
        openReceived(me, Peer("+255712110014"), doc, "application/pdf")
        ui.waitForText("Save")
        ui.onNodeWithText("Save").performClick()
        // A document URI the save picker returns; its output stream is registered so the write can
        // be captured.
        val target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fminutes.pdf")
        val saved = ByteArrayOutputStream()
        // Registration happens before the picker is answered, so the app's write lands in saved
        // and not in an unregistered URI.
        shadowOf(activity().contentResolver).registerOutputStream(target, saved)
        val request = answerPicker(Activity.RESULT_OK, Intent().setData(target))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The suggested name takes its extension from the type, so application/pdf gives .pdf.
        assertEquals("midavel-attachment.pdf", request.getStringExtra(Intent.EXTRA_TITLE))
        ui.waitForText("Attachment saved")
        assertArrayEquals(doc, saved.toByteArray())
    }

    @Test
    fun aChecksumMismatchFailsTheDownload() {
        val me = ui.launchSignedIn("+255712110015")
        val ann = Peer("+255712110016")
        // The copy keeps everything upload returned but replaces ciphertextSha256 with 64 zeros.
        // The test expects that download to be rejected with the integrity message.
        val ref = ann.upload(me, photo, "image/png").copy(ciphertextSha256 = "0".repeat(64))
        openReceived(me, ann, photo, "image/png", ref)
        ui.waitForText("Attachment integrity check failed")
        // A failed check offers no Open action.
        ui.onNodeWithText("Open").assertDoesNotExist()
    }

    @Test
    fun playAReceivedVoiceNote() {
        val me = ui.launchSignedIn("+255712110017")
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every data source is given a duration of 3,600,000 ms and no preparation delay. The
        // shadow player therefore accepts the cached file, and the note is still playing when its
        // state is checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // Each created player's shadow is collected so the test can assert that exactly one was
        // made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val clip = "OggS note".encodeToByteArray()
        openReceived(me, Peer("+255712110018"), clip, "audio/ogg")
        ui.waitForText("Play")
        ui.onNodeWithText("Play").performClick()
        ui.waitForText("Voice note playing")
        // players.single() fails if Play created no player or more than one.
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // Playback reads from a file in the voice-note-playback cache; the audio/ogg type gives it
        // the .ogg extension.
        val playing = File(activity().cacheDir, "voice-note-playback").listFiles()!!.single()
        assertTrue(playing.name.endsWith(".ogg"))
        assertArrayEquals(clip, playing.readBytes())
    }

    companion object {
        /**
         * This reads AppUnderTest.gateway once before the first test runs, only for the effect of
         * reading it; the value is discarded.
         */
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
