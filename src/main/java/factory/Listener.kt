package factory

fun interface Listener {
    fun create(): Any
}
