/*
 * Holds a zero-argument callable bound to one AppShellComponent; calling it runs that component's
 * dismissCall.
 */
package ai.midavel.chat.client.shared.ui.appshell

import ai.midavel.chat.client.shared.nav.AppShellComponent
import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissCallReference(receiver: Any) : FunctionReferenceImpl(0, receiver, AppShellComponent::class.java, "dismissCall", "dismissCall()V", 0), Function0<Any?> {
    /**
     * Casts the stored receiver on each call, so a receiver of any other type throws
     * ClassCastException.
     */
    override fun invoke() {
        (this.receiver as AppShellComponent).dismissCall()
    }
}
