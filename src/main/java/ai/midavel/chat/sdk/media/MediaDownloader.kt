package ai.midavel.chat.sdk.media

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.headers
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import okio.ByteString.Companion.toByteString

/**
 * Downloads media ciphertext: mints a presigned download URL through [mediaClient],
 * GETs the bytes from it with [downloadHttpClient] (without an `Authorization` header),
 * and optionally verifies the SHA-256 of what arrived.
 *
 * @param mediaClient mints the presigned download URL.
 * @param downloadHttpClient the HTTP client used for the raw presigned GET.
 */
open class MediaDownloader(
    private val mediaClient: MediaClient,
    private val downloadHttpClient: HttpClient,
) {
    /** The ways a download can fail before decryption is attempted. */
    sealed class DownloadFailed(message: String, cause: Throwable? = null) :
        RuntimeException(message, cause) {
        /** Network/transport/timeout failure fetching the bytes. */
        class Network(cause: Throwable) :
            DownloadFailed("media download network error: ${cause::class.simpleName}", cause)

        /** Store/CDN returned a non-2xx status. */
        class HttpStatus(val status: Int) : DownloadFailed("media download rejected with HTTP $status")

        /** The caller-supplied ciphertext SHA-256 did not match what arrived. */
        data object IntegrityMismatch : DownloadFailed("media download integrity mismatch")
    }

    /**
     * Mints a presigned URL for [mediaId] and raw-GETs the ciphertext. If
     * [expectedSha256Hex] is supplied, the received bytes' SHA-256 (lowercase hex) is
     * verified against it.
     *
     * @param mediaId the server-assigned media id.
     * @param expectedSha256Hex optional lowercase-hex SHA-256 of the ciphertext. When
     *   present, a mismatch fails the download.
     * @return the raw ciphertext bytes, verbatim from the presigned URL.
     * @throws DownloadFailed on transport failure, a non-2xx, or an integrity mismatch.
     */
    open suspend fun downloadCiphertext(
        mediaId: String,
        expectedSha256Hex: String? = null,
    ): ByteArray {
        // A presigned URL is minted on every call and is never reused.
        val presigned = mediaClient.downloadUrl(mediaId)
        val ciphertext = getBytes(presigned.downloadUrl)
        if (expectedSha256Hex != null) {
            // hex() gives lowercase and the comparison is exact, so uppercase or empty expected
            // values always count as a mismatch.
            val actual = ciphertext.toByteString().sha256().hex()
            if (actual != expectedSha256Hex) throw DownloadFailed.IntegrityMismatch
        }
        return ciphertext
    }

    /** Raw GET of a presigned `downloadUrl` → bytes, without an `Authorization` header. */
    private suspend fun getBytes(presignedUrl: String): ByteArray {
        val response: HttpResponse = try {
            downloadHttpClient.prepareGet {
                url(presignedUrl)
                // Never send credentials to the presigned URL.
                headers { remove(HttpHeaders.Authorization) }
            }.execute()
        } catch (e: HttpRequestTimeoutException) {
            throw DownloadFailed.Network(e)
        } catch (e: CancellationException) {
            // Cancellation is rethrown as-is so the coroutine stops instead of reporting a network
            // failure; this clause must come before the Throwable clause.
            throw e
        } catch (e: Throwable) {
            throw DownloadFailed.Network(e)
        }

        // This is reached only once the transport has succeeded, so a non-2xx response carries its
        // status code.
        if (!response.status.isSuccess()) {
            throw DownloadFailed.HttpStatus(response.status.value)
        }
        // The whole body is read into memory before returning.
        return response.body()
    }
}
