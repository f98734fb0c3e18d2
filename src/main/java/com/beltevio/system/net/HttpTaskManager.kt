package com.beltevio.system.net

/**
 * Keeps the HTTP tasks that are running, so they can all be cancelled at once.
 */
class HttpTaskManager {
    companion object {
        val current = HttpTaskManager()
    }

    private val tasks = ArrayList<HttpAsyncTask>()

    fun register(task: HttpAsyncTask) {
        tasks.add(task)
    }

    fun remove(task: HttpAsyncTask) {
        tasks.remove(task)
    }

    fun cancelTasks() {
        for (task in ArrayList(tasks)) task.cancel(true)
        tasks.clear()
    }
}
