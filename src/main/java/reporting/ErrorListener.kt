/*
 * Report callback for a message, a code, an error, raw data and headers; ReportSink aliases it.
 */
package reporting

interface ErrorListener {
    fun report(message: String?, code: Int, exception: Throwable?, data: ByteArray?, headers: Map<String, List<String>>?)
}

typealias ReportSink = ErrorListener
