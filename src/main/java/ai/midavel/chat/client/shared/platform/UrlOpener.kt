package ai.midavel.chat.client.shared.platform

/**
 * Abstraction for opening an external URL in the host platform's
 * default handler.
 */
public interface UrlOpener {
    /**
     * Attempt to open [url] in the platform's default handler. Returns
     * `true` on handoff success, `false` if the URL could not be handed
     * off.
     */
    public suspend fun openUrl(url: String): Boolean
}
