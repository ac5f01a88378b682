/*
 * Sends media upload and download requests through the shared authenticated HTTP client and
 * returns each endpoint's typed response.
 */
package ai.midavel.chat.sdk.media

import ai.midavel.chat.sdk.media.dto.CompleteUploadRequest
import ai.midavel.chat.sdk.media.dto.DownloadUrlResponse
import ai.midavel.chat.sdk.media.dto.MediaMetadataResponse
import ai.midavel.chat.sdk.media.dto.PresignUploadRequest
import ai.midavel.chat.sdk.media.dto.PresignUploadResponse
import ai.midavel.chat.sdk.transport.Endpoints
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient

class MediaClient(
    private val http: MidavelChatHttpClient,
) {
    /**
     * The path is a fixed literal here, while the other two calls build theirs from
     * Endpoints.Media.
     */
    suspend fun presignUpload(body: PresignUploadRequest): PresignUploadResponse =
        http.postAuthenticated("/media/v1/media/uploads", body)

    /**
     * mediaId is passed unchecked into the path builder.
     */
    suspend fun completeUpload(mediaId: String, body: CompleteUploadRequest): MediaMetadataResponse =
        http.postAuthenticated(Endpoints.Media.completeUpload(mediaId), body)

    /**
     * Uses a GET, so no request body is sent.
     */
    suspend fun downloadUrl(mediaId: String): DownloadUrlResponse =
        http.getAuthenticated(Endpoints.Media.downloadUrl(mediaId))
}
