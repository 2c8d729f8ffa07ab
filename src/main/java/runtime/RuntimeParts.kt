/*
 * Untyped settable slots named like ComponentRuntime's fields, each null until assigned.
 */
package runtime

/** The parts of a ComponentRuntime. */
class RuntimeParts {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    @JvmField var f: Any? = null
    @JvmField var i: Any? = null
}
