package ai.midavel.chat.client.shared.chat

import org.koin.core.context.GlobalContext
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import android.content.Context
import android.content.ClipboardManager
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.sdk.media.MediaClient
import ai.midavel.chat.sdk.media.MediaDownloader
import ai.midavel.chat.sdk.media.MediaUploader
import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.messaging.dto.EnvelopeResponse
import ai.midavel.chat.sdk.messaging.dto.MediaRef
import ai.midavel.chat.sdk.messaging.dto.PostMessageRequest
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.SignedInDevice
import ai.midavel.chat.testing.signIn
import ai.midavel.chat.testing.waitForText
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import io.ktor.client.HttpClient
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [check], running the main looper between tries: the app's components store and
 * navigate on it, and a check that reads no UI would otherwise never let them.
 */
fun ComposeTestRule.eventually(check: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    check()
}

/**
 * Robolectric never idles with a text field in a dialog on a window wider than 320dp
 * (robolectric/robolectric#8460), so tests that type into one run on this narrower phone.
 */
const val NARROW_PHONE = "w320dp-h891dp"

/** The app's stored row of conversation [id], if there is one. */
fun conversation(id: String): Conversation? =
    GlobalContext.get().get<ConversationStore>().conversations().value.firstOrNull { it.id == id }

/** The text on the device's clipboard, if any. */
fun clipboardText(): String? = ApplicationProvider.getApplicationContext<Context>()
    .getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

/** Waits until no node shows [text]. */
fun ComposeTestRule.gone(text: String) = eventually { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

/** Long-presses the node showing [text], once it shows: a row follows its stored state shortly. */
fun ComposeTestRule.longPress(text: String) {
    waitForText(text)
    onNodeWithText(text).performTouchInput { longClick() }
}

/** The text field of the dialog on top; a dialog focuses its field, which hides the placeholder. */
fun ComposeTestRule.dialogField(): SemanticsNodeInteraction = onAllNodes(hasSetTextAction()).onLast()

/**
 * The text field showing [placeholder], held by its node id: typing hides the placeholder, and a
 * matcher on it would lose the field.
 */
fun ComposeTestRule.field(placeholder: String): SemanticsNodeInteraction {
    val id = onNode(hasSetTextAction() and hasText(placeholder)).fetchSemanticsNode().id
    return onNode(SemanticsMatcher("node $id") { it.id == id })
}

/**
 * Another user on the stand-in gateway, writing and reading through the SDK the way the app does
 * (the app's group keys are the in-memory stand-in: ciphertext is the UTF-8 of the text, and media
 * is that of the bytes' base64).
 */
class Peer(phone: String) {
    val device: SignedInDevice = runBlocking { AppUnderTest.gateway.signIn(phone) }
    val userId: String get() = device.session.userId
    val messaging = MessagingClient(device.http(AppUnderTest.gateway))
    private val media = MediaClient(device.http(AppUnderTest.gateway))

    /** The 1:1 conversation id both sides use. */
    fun chatWith(me: SignedInDevice): String =
        "conv-" + listOf(me.session.userId, userId).sorted().joinToString(":")

    /** Posts [text] to [to]'s device and returns the message id. */
    fun send(
        to: SignedInDevice,
        text: String,
        conversationId: String = chatWith(to),
        mediaRef: MediaRef? = null,
    ): String = runBlocking {
        val id = UUID.randomUUID().toString()
        messaging.postMessage(
            PostMessageRequest(
                messageId = id,
                idempotencyKey = id,
                conversationId = conversationId,
                senderDeviceId = device.session.deviceId,
                epoch = 0UL,
                kind = "application",
                ciphertextBase64 = Base64.getEncoder().encodeToString(text.encodeToByteArray()),
                recipientDeviceIds = listOf(to.session.deviceId),
                mediaRef = mediaRef,
            ),
        )
        id
    }

    /** Uploads [bytes] as the app encrypts media and returns the pointer a message carries. */
    fun upload(to: SignedInDevice, bytes: ByteArray, contentType: String): MediaRef =
        runBlocking {
            val id = UUID.randomUUID().toString()
            val kind = if (contentType.startsWith("audio/")) "voice_note" else "image"
            val ciphertext = Base64.getEncoder().encodeToString(bytes).encodeToByteArray()
            val result = MediaUploader(media, HttpClient()).uploadAndComplete(id, chatWith(to), kind, contentType, ciphertext)
            MediaRef(id, result.objectKey, contentType, result.ciphertextSha256Hex)
        }

    /** Downloads a media pointer and decrypts it as the app does. */
    fun download(ref: MediaRef): ByteArray = runBlocking {
        val ciphertext = MediaDownloader(media, HttpClient()).downloadCiphertext(ref.mediaId!!, ref.ciphertextSha256)
        Base64.getDecoder().decode(ciphertext.decodeToString())
    }

    /** Texts of the messages waiting in this device's inbox, with their envelopes. */
    fun inbox(): List<Pair<String, EnvelopeResponse>> = runBlocking {
        messaging.fetchInbox().pending.map { record ->
            val envelope = messaging.fetchEnvelope(record.messageId)
            Base64.getDecoder().decode(envelope.ciphertextBase64).decodeToString() to envelope
        }
    }
}
