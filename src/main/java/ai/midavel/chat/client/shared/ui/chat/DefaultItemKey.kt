/*
 * Key function that returns null for every item it receives.
 */
package ai.midavel.chat.client.shared.ui.chat

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
