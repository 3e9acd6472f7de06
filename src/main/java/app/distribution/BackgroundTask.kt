/*
 * Runs the process function on an AsyncTask worker thread with the execute arguments as a list,
 * then hands the result to callback on the main thread.
 */
package app.distribution

import android.os.AsyncTask
import app.functional.UnaryFunction

class BackgroundTask<Param, Progress, Result>(
    private val process : UnaryFunction<List<Param>, Result>,
    private val callback: UnaryFunction<Result, Unit>
) : AsyncTask<Param, Progress, Result>() {

    override fun doInBackground(vararg params: Param) : Result {
        return process(params.toList())
    }

    override fun onPostExecute(result: Result) {
        callback(result)
    }
}
