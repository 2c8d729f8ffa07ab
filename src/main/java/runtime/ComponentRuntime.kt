/*
 * Immutable bundle of four Dependency fields, two Module fields and one ComponentPart, all fixed
 * at construction.
 */
package runtime

import component.ComponentPart
import deps.Dependency

class ComponentRuntime(
    @JvmField val a: Dependency,
    @JvmField val b: Dependency,
    @JvmField val c: Dependency,
    @JvmField val d: Dependency,
    @JvmField val e: Module,
    @JvmField val f: Module,
    @JvmField val i: ComponentPart
)
