/*
 * Memberless marker type, held in ComponentRuntime's field i.
 */
package component

interface ComponentPart
