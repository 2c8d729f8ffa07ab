package androidx.appcompat.widget

/** The parts of a ComponentRuntime. */
class u3_2 {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    @JvmField var f: Any? = null
    @JvmField var i: Any? = null
}
