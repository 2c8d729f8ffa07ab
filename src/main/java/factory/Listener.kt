/*
 * One-method factory contract whose create returns an untyped object.
 */
package factory

interface Listener {
    fun create(): Any
}
