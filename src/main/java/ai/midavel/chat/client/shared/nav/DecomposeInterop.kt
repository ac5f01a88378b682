package ai.midavel.chat.client.shared.nav

import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.Lifecycle
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bridges a Decompose [com.arkivanov.decompose.value.Value] to a kotlinx
 * [StateFlow].
 *
 * The returned [StateFlow] is primed with the first value Decompose emits; any
 * [Value] implementation must emit synchronously on subscribe.
 */
fun <T : Any> Value<T>.toStateFlow(scope: CoroutineScope): StateFlow<T> {
    // MutableStateFlow requires an initial value. We seed a sentinel null and
    // rely on Decompose to deliver the first value synchronously on subscribe;
    // the check below catches a contract violation loudly.
    val flow = MutableStateFlow<T?>(null)
    val observer: (T) -> Unit = { next -> flow.value = next }
    // This subscription ends only when the scope's Job completes; a scope without a Job never
    // cancels it.
    val cancellation = subscribe(observer)
    check(flow.value != null) {
        "Decompose Value.subscribe did not deliver an initial value synchronously"
    }
    // Tie the underlying subscription to the supplied scope so the flow stops
    // delivering after the consumer goes away.
    scope.coroutineContext[Job]?.invokeOnCompletion { cancellation.cancel() }
    // The cast is sound: the check above ensured a non-null value, and the observer only ever
    // writes a non-null T, so the flow never returns to null.
    @Suppress("UNCHECKED_CAST")
    val seeded: StateFlow<T> = flow.asStateFlow() as StateFlow<T>
    return seeded
}

/**
 * Creates a [CoroutineScope] whose lifetime is bound to this [Lifecycle]: the
 * scope is cancelled when the lifecycle is destroyed, or immediately if it
 * already is.
 *
 * Default context is `Dispatchers.Main.immediate + SupervisorJob()`: work resumes on the main
 * thread after each suspension, where Decompose navigation and component state must change.
 */
fun Lifecycle.coroutineScope(
    context: CoroutineContext = Dispatchers.Main.immediate + SupervisorJob(),
): CoroutineScope {
    val scope = CoroutineScope(context)
    // An already destroyed lifecycle is not subscribed to; the scope is cancelled at once, so
    // callers can receive a scope that is already cancelled.
    if (state == Lifecycle.State.DESTROYED) {
        scope.cancel()
    } else {
        subscribe(object : Lifecycle.Callbacks {
            override fun onDestroy() {
                scope.cancel()
            }
        })
    }
    return scope
}
