package reporting

interface ErrorListener {
    fun report(str: String?, code: Int, exception: Throwable?, data: ByteArray?, headers: Map<String, List<String>>?)
}

typealias ReportSink = ErrorListener
