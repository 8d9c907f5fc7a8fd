/*
 * Starts coroutines through their dispatcher in cancellable mode, so a job cancelled before
 * dispatch never runs its body. If creating, intercepting or dispatching throws, the failure is
 * first delivered to the completion continuation and then rethrown to the caller.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package f6

import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

internal fun <T, R> (suspend (T) -> R).startCoroutineCancellable(receiver: T, completion: Continuation<R>, onCancellation: ((cause: Throwable) -> Unit)? = null) {
    try {
        // Creates the coroutine without interception, wraps it with the context's dispatcher and
        // resumes it with Unit, passing onCancellation on to the cancellable resume.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        dispatcherFailure(completion, e)
    }
}

/**
 * Use this function to start coroutine in a cancellable way, so that it can be cancelled while waiting to be dispatched.
 */
public fun Continuation<Unit>.startCoroutineCancellable(fatalCompletion: Continuation<*>) {
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        dispatcherFailure(fatalCompletion, e)
    }
}

// Hands the failure to the completion and rethrows it.
private fun dispatcherFailure(completion: Continuation<*>, e: Throwable) {
    // The completion is resumed before the throw, so it learns of the failure even if the caller
    // swallows the exception.
    completion.resumeWith(Result.failure(e))
    throw e
}
