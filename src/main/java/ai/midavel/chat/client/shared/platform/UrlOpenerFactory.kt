package ai.midavel.chat.client.shared.platform

import android.content.Context

/**
 * Public entry point that constructs the Android platform [UrlOpener]
 * binding for the given [Context].
 */
class UrlOpenerFactory(private val context: Context) {
    /**
     * Returns a fresh opener per call; all share this factory's context.
     */
    fun create(): UrlOpener = AndroidUrlOpener(context)
}
