/*
 * Direction for stepping through search results, toward older or newer ones.
 */
package ai.midavel.chat.client.shared.ui.chat

enum class SearchNavDirection {
    Older,
    Newer,
}
