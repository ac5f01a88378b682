package ai.midavel.chat.android.push

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.push.PushTokenProvider
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.tasks.await

/**
 * Android `PushTokenProvider` backed by Firebase Cloud Messaging.
 *
 * The token flow emits the current device-native FCM registration
 * token, and re-emits whenever FCM rotates it
 * (`onNewToken` updates the [tokenRefreshHolder]). Consecutive
 * duplicate emissions are dropped by `distinctUntilChanged`.
 */
public class AndroidFcmPushTokenProvider(
    private val logger: SanitisingLogger,
) : PushTokenProvider {

    override val provider: String = "fcm"

    /**
     * Each bump of the trigger cancels the previous inner flow and fetches afresh; the StateFlow's
     * initial value also makes every new collector fetch once straight away.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun tokens(): Flow<String?> =
        tokenRefreshHolder.flatMapLatest {
            callbackFlow {
                val token = try {
                    FirebaseMessaging.getInstance().token.await()
                } catch (t: Throwable) {
                    // Fetching the token failed (e.g. Firebase not initialised). Log a sanitised
                    // warning and emit null instead of a token.
                    logger.warn(
                        message = "push.fcm.token.fetch.failed",
                        fields = listOf(
                            LogField.Safe("outcome", "firebase_not_initialised"),
                            LogField.Safe("errorType", t::class.simpleName ?: "unknown"),
                        ),
                    )
                    // A failure emits null, and distinctUntilChanged collapses repeated failures
                    // into a single null.
                    null
                }
                trySend(token)
                // callbackFlow requires awaitClose; it keeps the inner flow open until the next
                // bump or the collector cancels it.
                awaitClose { /* nothing to cancel — token stream is one-shot per refresh bump */ }
            }
        }.distinctUntilChanged()

    public companion object {
        // The trigger lives in the companion, so every provider instance and the messaging service
        // share it.
        internal val tokenRefreshHolder: MutableStateFlow<Long> = MutableStateFlow(0L)

        /** Bumps the token-flow trigger; called by the FirebaseMessagingService on `onNewToken`. */
        internal fun notifyTokenRefresh() {
            // StateFlow ignores assigning an equal value, so the counter must change to trigger a
            // refetch.
            tokenRefreshHolder.value = tokenRefreshHolder.value + 1
        }
    }
}
