/*
 * Runs a suspend block at once in the caller's thread instead of dispatching it.
 * startCoroutineUndispatched does this under the completion's context and then resumes the
 * completion with the value or exception. startUndispatchedOrReturnIgnoreTimeout does the same for
 * a ScopeCoroutine, returning the result or COROUTINE_SUSPENDED.
 */
package f6

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.withCoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val probeCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        withCoroutineContext(context, null) {
            startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
        }
    } catch (e: Throwable) {
        probeCompletion.resumeWithException(e)
        return
    }
    // A suspended block resumes the completion itself later, so only an immediate value is
    // delivered here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        probeCompletion.resume(value as T)
    }
}

internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturnIgnoreTimeout(receiver: R, block: suspend (R) -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // Moves the scope to completing with the block's result. COMPLETING_WAITING_CHILDREN means
    // child jobs are still running, so the caller suspends until they finish.
    val newState = makeCompletingOnce(result)
    return when (newState) {
        COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        is CompletedExceptionally -> {
            // When the failure is this scope's own timeout, the block's outcome wins: its own
            // exception if it threw, otherwise its value, so a block that finished just as the
            // timer fired still returns. Any other cause is rethrown with its stack trace
            // recovered against uCont.
            val exception = newState.cause
            // A timeout raised by this very coroutine is not rethrown
            if (exception !is TimeoutCancellationException || exception.coroutine !== this) throw recoverStackTrace(exception, uCont)
            else if (result is CompletedExceptionally) throw recoverStackTrace(result.cause, uCont)
            else result
        }
        else -> newState.unboxState()
    }
}
