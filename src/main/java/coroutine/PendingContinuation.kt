package coroutine

typealias PendingContinuation<T> = kotlin.coroutines.Continuation<T>
