package ai.midavel.chat.client.shared.platform

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Android binding for [UrlOpener] backed by [Intent.ACTION_VIEW].
 *
 * Failure posture: if no app can handle the scheme, `startActivity`
 * throws `ActivityNotFoundException`, which is swallowed here and
 * surfaced as `false` (the same for `SecurityException`). Callers thus
 * handle the failure uniformly with the [NoopUrlOpener] contract.
 */
internal class AndroidUrlOpener(
    private val context: Context,
) : UrlOpener {
    override suspend fun openUrl(url: String): Boolean =
        try {
            // Uri.parse does not validate the string, so a malformed URL still builds an intent
            // and only fails below as ActivityNotFoundException.
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // A non-Activity context cannot start an Activity
                    // without FLAG_ACTIVITY_NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            context.startActivity(intent)
            // True only means the intent was dispatched; what the target app does next is not
            // observed.
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
}
