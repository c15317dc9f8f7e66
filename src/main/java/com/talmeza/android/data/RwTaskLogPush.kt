/*
 * Uploads one push log off the main thread: logPush starts the task on the shared AsyncTask thread
 * pool, and doInBackground checks for a user id, the log and a token, posts the log as JSON and
 * keeps the HTTP status. A missing value ends the upload early with a log line, and failures are
 * logged rather than thrown.
 */
package com.talmeza.android.data

import android.os.AsyncTask
import com.solviren.android.commoncore.log.L
import com.talmeza.android.RwConstants
import com.talmeza.android.model.RwPushLog
import com.talmeza.android.utils.RwNetUtils
import com.talmeza.android.utils.RwPrefUtils
import java.io.IOException
import java.net.HttpURLConnection

/** Uploads a push log as JSON to the core service's push update endpoint. */
class RwTaskLogPush(internal var log: RwPushLog) : AsyncTask<Void, Void, Void>() {

    /**
     * A nullable copy of the constructor's log, which doInBackground checks before using it.
     */
    internal var _log: RwPushLog? = log
    internal var _isSuccess = false
    /**
     * Stays 0 unless a response status is read, for example when an early return or exception
     * comes first.
     */
    internal var _httpCode = 0

    companion object {
        const val TAG = "RwTaskLogPush"

        /**
         * The call returns before the upload runs, and the caller gets no result back.
         */
        fun logPush(log: RwPushLog) {
            val executor = AsyncTask.THREAD_POOL_EXECUTOR
            val task = RwTaskLogPush(log)
            task.executeOnExecutor(executor)
        }
    }

    override fun doInBackground(vararg v: Void?): Void? {
        // Declared outside the try so that both catch blocks can log the URL; it is still empty if
        // the failure comes before it is built.
        var surl = ""
        var conn: HttpURLConnection? = null
        try {
            val uid = RwPrefUtils.getUserId()
            if (uid == null) {
                RwLog.log(TAG, "Unexpected uid == null", 1)
                return null
            }

            if (_log == null) {
                RwLog.log(TAG, "Unexpected _log == null", 1)
                return null
            }

            val token = RwPrefUtils.getToken()
            if (token == null) {
                RwLog.log(TAG, "Unexpected token == null", 1)
                return null
            }

            surl = "${RwConstants.coreUri()}/users/pushupdate"
            L.d("surl $surl")
            val ajson = _log?.toJSON()?.toString()
            if (ajson == null) {
                RwLog.log(TAG, "Unexpected JSON == null", 0)
                return null
            }

            conn = RwNetUtils.GetConn60(surl)
            RwNetUtils.postJson(conn, ajson, token)

            _httpCode = RwNetUtils.getHttpStatus(conn!!)
        } catch (ioe: IOException) {
            RwLog.log(TAG, "surl $surl", ioe, 1)
        } catch (ex: Exception) {
            RwLog.log(TAG, "Generic exception: surl $surl", ex, 0)
        } finally {
            // Runs after every path, including the early returns; conn is still null if the task
            // stopped before opening it.
            conn?.disconnect()
        }
        return null
    }
}
