package ai.midavel.chat.client.shared.push

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * FCM token provider for Android.
 *
 * Initializes Firebase with built-in options when no Firebase app exists yet.
 * The token flow fetches the current FCM token once and emits it, or emits null
 * when the token cannot be obtained.
 */
class AndroidPushTokenProvider(private val context: Context) : PushTokenProvider {
    override val provider: String = "fcm"

    init {
        // Runs at construction so FirebaseMessaging.getInstance in tokens finds an app; if this
        // fails, tokens emits null rather than throwing.
        ensureFirebaseInitialized()
    }

    override fun tokens(): Flow<String?> = flow {
        // Every failure path resumes with null, so each collection emits exactly one value, a
        // token or null, then completes.
        val token = suspendCancellableCoroutine<String?> { cont ->
            try {
                val messaging = FirebaseMessaging.getInstance()
                try {
                    messaging.token.addOnCompleteListener(OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            cont.resume(task.result)
                        } else {
                            cont.resume(null)
                        }
                    })
                } catch (_: Throwable) {
                    cont.resume(null)
                }
            } catch (_: Throwable) {
                cont.resume(null)
            }
        }

        emit(token)
    }

    private fun ensureFirebaseInitialized() {
        try {
            // An app already registered is left untouched; these options apply only when none
            // exists.
            if (FirebaseApp.getApps(context).isEmpty()) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId("placeholder_fcm_application_id")
                    .setApiKey("placeholder_api_key_midavel_chat_fcm")
                    .setProjectId("placeholder-project-id")
                    .build()
                FirebaseApp.initializeApp(context, options)
            }
        } catch (_: Throwable) {
            // Firebase initialization errors are ignored.
        }
    }
}
