package ai.midavel.chat.android.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Minimal `FirebaseMessagingService` that bumps the token-refresh trigger when FCM rotates the
 * device token. The actual token fetching happens in
 * `AndroidFcmPushTokenProvider.tokens()`'s flatMapLatest block; this service is what fires that
 * trigger when FCM signals a rotation.
 */
public class MidavelChatFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called by FCM when the device's registration token rotates. Triggers the flatMapLatest
     * in `AndroidFcmPushTokenProvider.tokens()` so the new token is fetched and re-emitted.
     */
    override fun onNewToken(token: String) {
        // The delivered token is not used here; bumping the trigger makes the provider fetch the
        // current token from FirebaseMessaging.
        AndroidFcmPushTokenProvider.notifyTokenRefresh()
    }

    /**
     * No-op; incoming push payloads are ignored.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // intentionally empty
    }
}
