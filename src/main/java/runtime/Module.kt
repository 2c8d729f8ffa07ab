/*
 * Memberless marker type, held in ComponentRuntime's fields e and f.
 */
package runtime

interface Module
