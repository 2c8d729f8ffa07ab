/*
 * Makes the Gson that RouteUtil uses; mode 1 switches on lenient parsing, and any other value
 * keeps Gson's default strictness.
 */
package json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.Strictness

class ConverterBuilder {
    /** 1 reads lenient JSON. */
    @JvmField
    var mode = 0

    fun create(): Gson {
        val builder = GsonBuilder()
        if (mode == 1) {
            builder.setStrictness(Strictness.LENIENT)
        }
        return builder.create()
    }
}
