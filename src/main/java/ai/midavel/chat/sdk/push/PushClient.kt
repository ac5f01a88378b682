package ai.midavel.chat.sdk.push

import ai.midavel.chat.sdk.push.dto.UpsertTokenRequest
import ai.midavel.chat.sdk.push.dto.UpsertTokenResponse
import ai.midavel.chat.sdk.transport.Endpoints
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.ContentConvertException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Client for chat-api's push endpoints. Requests are authenticated:
 * unless the request is marked unauthenticated, the client's
 * [MidavelChatHttpClient.TokenProvider] supplies the Bearer token.
 */
public class PushClient(private val http: MidavelChatHttpClient) {

  /**
   * `POST /push/v1/push/tokens`. Register a push token for a device.
   *
   * @param userId Application user the device belongs to.
   * @param deviceId Per-device identifier provided by the client.
   * @param provider Push provider the token was obtained from.
   * @param tokenRef Push-token reference returned by the provider.
   * @return The server's [UpsertTokenResponse].
   */
  public suspend fun upsertToken(
    userId: String,
    deviceId: String,
    provider: String,
    tokenRef: String,
  ): UpsertTokenResponse {
    val body = UpsertTokenRequest(userId, deviceId, provider, tokenRef)
    val resolvedUrl = http.resolve("/push/v1/push/tokens")
    val response = try {
      http.httpClient.request {
        url(resolvedUrl)
        method = HttpMethod.Post
        setBody(body)
        // Attach the Bearer token unless the request opted out of authentication.
        if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
          val token = http.tokenProvider.bearer()
          // With no token, the request goes out without an Authorization header.
          if (token != null) {
            // Removing first keeps a single Authorization header if one was already set.
            headers.remove(HttpHeaders.Authorization)
            headers.append(HttpHeaders.Authorization, "Bearer $token")
          }
        }
      }
    } catch (t: HttpRequestTimeoutException) {
      // Caught ahead of the cancellation clause so a timeout always surfaces as Network, not as a
      // cancellation.
      throw MidavelChatHttpException.Network(t)
    } catch (e: CancellationException) {
      // Cancellation is rethrown unchanged so it reaches the coroutine machinery rather than being
      // wrapped as a Network failure by the Throwable clause below.
      throw e
    } catch (e: MidavelChatHttpException) {
      // SDK exceptions raised inside the builder, such as from bearer(), pass through without
      // being wrapped again.
      throw e
    } catch (t: Throwable) {
      throw MidavelChatHttpException.Network(t)
    }
    // Non-2xx statuses are mapped before any decoding is attempted.
    if (!response.status.isSuccess()) throw http.mapError(response)
    return try {
      response.body<UpsertTokenResponse>()
    } catch (e: SerializationException) {
      // A 2xx body that cannot be decoded is reported as a ServerError carrying the real status
      // and the code "decode_failed".
      throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
    } catch (e: ContentConvertException) {
      throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
    }
  }

  /**
   * `DELETE` of a device's push token registration.
   */
  public suspend fun revokeToken(deviceId: String) {
    val resolvedUrl = http.resolve(Endpoints.Push.revokeToken(deviceId))
    val response = try {
      http.httpClient.request {
        url(resolvedUrl)
        method = HttpMethod.Delete
        // Attach the Bearer token unless the request opted out of authentication.
        if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
          val token = http.tokenProvider.bearer()
          if (token != null) {
            headers.remove(HttpHeaders.Authorization)
            headers.append(HttpHeaders.Authorization, "Bearer $token")
          }
        }
      }
    } catch (t: HttpRequestTimeoutException) {
      throw MidavelChatHttpException.Network(t)
    } catch (e: CancellationException) {
      throw e
    } catch (e: MidavelChatHttpException) {
      throw e
    } catch (t: Throwable) {
      throw MidavelChatHttpException.Network(t)
    }
    if (!response.status.isSuccess()) throw http.mapError(response)
    try {
      // Even with no payload expected, a decode failure is mapped the same way as in upsertToken.
      response.body<Unit>()
    } catch (e: SerializationException) {
      throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
    }
  }
}
