/*
 * Suspending callable that takes a string and does nothing with it.
 */
package ai.midavel.chat.client.shared.nav.chat

internal class ChatThreadNoOpStringLambda {
    suspend operator fun invoke(value: String) = Unit
}
