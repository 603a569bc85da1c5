/*
 * Holds a lifecycle owner and observer pair, and on disposal of the enclosing effect unregisters
 * that observer from the owner's lifecycle.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Lifecycle observer cleanup holder for [DisposableEffect]. */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
