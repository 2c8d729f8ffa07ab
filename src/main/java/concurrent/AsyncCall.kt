/*
 * Runs a Provider's get inside a FutureTask, so it runs at most once and its result or thrown
 * exception comes out of get. submit queues the task on an executor and returns it at once, before
 * it has run.
 */
package concurrent

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import supply.Provider

/** A future of the value of a [Provider]. */
class AsyncCall<T>(provider: Provider<T>) : FutureTask<T>({ provider.get() }) {

    companion object {
        @JvmField
        val EXECUTOR: ExecutorService = Executors.newCachedThreadPool()

        @JvmStatic
        fun <T> submit(executor: Executor, provider: Provider<T>): AsyncCall<T> {
            val call = AsyncCall(provider)
            executor.execute(call)
            return call
        }
    }
}
