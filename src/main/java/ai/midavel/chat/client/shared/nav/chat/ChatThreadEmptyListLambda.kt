/*
 * Suspending callable ignoring its string argument and returning an empty list.
 */
package ai.midavel.chat.client.shared.nav.chat

internal class ChatThreadEmptyListLambda {
    suspend operator fun invoke(value: String): List<String> = emptyList()
}
