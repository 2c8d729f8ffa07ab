package http

interface CallListener {
    fun onResponse(call: HttpCall, taskResult: TaskResult)

    fun onFailure(call: HttpCall, e: Throwable)
}
