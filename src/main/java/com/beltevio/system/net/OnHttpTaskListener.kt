package com.beltevio.system.net

import org.json.JSONObject

/**
 * Callbacks of an HTTP task, on the main thread: started, progress, and completed with the response
 * (null on a failure or cancel).
 */
interface OnHttpTaskListener {
    fun OnTaskStarted(asyncTask: AsyncTaskInterface)
    fun OnTaskProgress(progress: Int?)
    fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean)
}
