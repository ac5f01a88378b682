/*
 * Suspending callable accepting two strings, a list and a Long, doing nothing.
 */
package ai.midavel.chat.client.shared.nav.chat

internal class ChatThreadFourArgLambda {
    suspend operator fun invoke(first: String, second: String, list: List<String>, value: Long) = Unit
}
