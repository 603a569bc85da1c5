/*
 * Wraps a MainViewModel in a callable function reference whose invocation runs that view model's
 * suspending syncConfigFromRemote.
 */
package `fun`.obdano.hanako.ui

import `fun`.obdano.hanako.data.AppSettings
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncConfigFromRemoteRef(viewModel: MainViewModel) :
    FunctionReferenceImpl(
        1, viewModel,
        MainViewModel::class.java,
        "syncConfigFromRemote",
        "syncConfigFromRemote-IoAF18A(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0
    ) {
    /**
     * Casts the bound receiver back to MainViewModel and returns its Result unchanged.
     */
    suspend operator fun invoke(): Result<AppSettings> =
        (this.receiver as MainViewModel).syncConfigFromRemote()
}
