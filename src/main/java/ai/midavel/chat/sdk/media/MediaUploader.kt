/*
 * Uploads a ciphertext blob in ordered steps: it hashes the bytes with SHA-256, asks the media
 * client for a presigned target, PUTs the bytes there through a separate HTTP client, then
 * completes the ticket with the hex digest. A failed PUT throws before completion, so a ticket is
 * completed only after a 2xx response. Callers get the object key alone or the key with the
 * digest.
 */
package ai.midavel.chat.sdk.media

import ai.midavel.chat.sdk.media.dto.CompleteUploadRequest
import ai.midavel.chat.sdk.media.dto.PresignUploadRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.headers
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import okio.ByteString.Companion.toByteString

/**
 * Uploads already-encrypted bytes to a presigned `PUT` URL and then completes the media ticket.
 */
open class MediaUploader(
    private val mediaClient: MediaClient,
    /** Client used for the presigned `PUT`, separate from [mediaClient]. */
    private val uploadHttpClient: HttpClient,
) {
    /**
     * Runs the full upload and keeps only the object key, discarding the digest.
     */
    open suspend fun upload(
        mediaId: String,
        conversationId: String,
        mediaKind: String,
        contentType: String,
        bytes: ByteArray,
        authorizedDeviceIds: List<String> = emptyList(),
    ): String = uploadAndComplete(mediaId, conversationId, mediaKind, contentType, bytes, authorizedDeviceIds).objectKey

    open suspend fun uploadAndComplete(
        mediaId: String,
        conversationId: String,
        mediaKind: String,
        contentType: String,
        bytes: ByteArray,
        authorizedDeviceIds: List<String> = emptyList(),
    ): MediaUploadResult {
        // The digest covers exactly the bytes sent, so the value reported at completion matches
        // the uploaded body.
        val digest = bytes.toByteString().sha256().hex()
        // declaredSize is the array length; a 1,024-byte array declares 1024.
        val presigned = mediaClient.presignUpload(
            PresignUploadRequest(
                mediaId = mediaId,
                conversationId = conversationId,
                kind = mediaKind,
                contentType = contentType,
                declaredSize = bytes.size.toLong(),
                authorizedDeviceIds = authorizedDeviceIds,
            ),
        )
        putBytes(presigned.uploadUrl, contentType, bytes)
        // Reached only when putBytes returns normally; any PUT exception skips completion and goes
        // to the caller.
        mediaClient.completeUpload(mediaId, CompleteUploadRequest(sha256CiphertextHex = digest))
        return MediaUploadResult(objectKey = presigned.objectKey, ciphertextSha256Hex = digest)
    }

    private suspend fun putBytes(presignedUrl: String, contentType: String, bytes: ByteArray) {
        val response: HttpResponse = try {
            uploadHttpClient.put(presignedUrl) {
                contentType(ContentType.parse(contentType))
                setBody(bytes)
                // Strip any default Authorization header from the presigned request.
                headers { remove(HttpHeaders.Authorization) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so it propagates instead of being wrapped as a
            // network error.
            throw e
        } catch (e: Throwable) {
            throw UploadFailed.Network(e)
        }
        // isSuccess accepts only 2xx, so a 403 becomes HttpStatus(403) and a 304 also fails.
        if (!response.status.isSuccess()) {
            throw UploadFailed.HttpStatus(response.status.value)
        }
    }

    /** A presigned `PUT` did not complete (transport error or non-2xx). */
    sealed class UploadFailed(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
        class HttpStatus(val status: Int) :
            UploadFailed("media upload rejected with HTTP $status")

        /**
         * The message holds only the cause's class name, e.g. "media upload network error:
         * IOException", while the full cause stays attached.
         */
        class Network(cause: Throwable) :
            UploadFailed("media upload network error: ${cause::class.simpleName}", cause)
    }
}
