/*
 * A content-type function that returns null for every item it gets.
 */
package ai.midavel.chat.client.shared.ui.updates

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
