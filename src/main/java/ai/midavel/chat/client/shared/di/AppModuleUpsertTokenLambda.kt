/*
 * Callable object that passes the user id, device id, provider and token reference, unchanged and
 * in that order, to PushClient's upsertToken.
 */
package ai.midavel.chat.client.shared.di

import ai.midavel.chat.sdk.push.PushClient

/** Forwards push token upserts to [PushClient]. */
internal class AppModuleUpsertTokenLambda(private val pushClient: PushClient) {
    suspend operator fun invoke(
        userId: String,
        deviceId: String,
        provider: String,
        tokenRef: String,
    ) {
        pushClient.upsertToken(
            userId,
            deviceId,
            provider,
            tokenRef,
        )
    }
}
