/*
 * Suspending callable that ignores its string argument and returns null.
 */
package ai.midavel.chat.client.shared.nav.chat

internal class ChatThreadNullStringLambda {
    suspend operator fun invoke(value: String): String? = null
}
