package ai.midavel.chat.client.shared.nav

import com.arkivanov.decompose.ComponentContext

/**
 * Real implementation of [DoneComponent]. Pure presentation — fires
 * [onFinished] on [acknowledge] and does nothing else.
 */
class DoneComponentImpl(
    componentContext: ComponentContext,
    private val onFinished: () -> Unit,
) : DoneComponent,
    ComponentContext by componentContext {

    /**
     * Each call invokes onFinished, and repeated acknowledgements are not suppressed.
     */
    override fun acknowledge() {
        onFinished()
    }
}
