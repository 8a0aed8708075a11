/*
 * Provides the base dispatcher that is installed as a context's continuation interceptor. Each
 * intercepted continuation is wrapped in a DispatchedContinuation bound to this dispatcher, and
 * subclasses decide in dispatch where a Runnable runs. The release step expects back the same
 * wrapper type that was handed out.
 */
package dispatch

import dispatch.internal.DispatchedContinuation
import dispatch.internal.LimitedDispatcher
import dispatch.internal.checkParallelism
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

public abstract class CoroutineDispatcher :
    AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    public abstract fun dispatch(context: CoroutineContext, block: Runnable)

    /**
     * Defaults to true for every context; subclasses override it to report when a dispatch can be
     * skipped.
     */
    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = true

    public open fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
        // checkParallelism vets the count before the wrapper is built; the returned dispatcher
        // wraps this one.
        parallelism.checkParallelism()
        return LimitedDispatcher(this, parallelism)
    }

    // Context key that only matches interceptors which are CoroutineDispatchers.
    public companion object Key : AbstractCoroutineContextKey<ContinuationInterceptor, CoroutineDispatcher>(
        ContinuationInterceptor,
        { it as? CoroutineDispatcher }
    )

    public final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        DispatchedContinuation(this, continuation)

    /**
     * Assumes the continuation came from interceptContinuation above; any other type fails the
     * cast with ClassCastException.
     */
    public final override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        (continuation as DispatchedContinuation<*>).release()
    }

    public override fun toString(): String = "$classSimpleName@$hexAddress"
}
