/*
 * Supplies a T on demand; AsyncCall calls get inside its FutureTask.
 */
package supply

interface Provider<T> {
    fun get(): T
}
