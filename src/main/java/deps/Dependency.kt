/*
 * Memberless marker type; ComponentRuntime holds four of them, in fields a to d.
 */
package deps

interface Dependency
