/*
 * Sends a Retrofit call that answers with BaseData and sorts the outcome into one of five
 * callbacks: success, a failing status, an HTTP or empty-body failure, a network failure, or an
 * exception while handling. The shared client posts its callbacks through a main-thread Handler,
 * so listeners can touch views directly. connectPost shows an optional progress dialog before
 * enqueueing and dismisses it first in either callback, before the listener runs.
 */
package school.myideal.intel.myidealschool.connection

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Headers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import school.myideal.intel.myidealschool.constant.Constant
import school.myideal.intel.myidealschool.constant.Utils
import school.myideal.intel.myidealschool.model.BaseData

/**
 * Runs the Api calls and turns each answer into exactly one ConnectListener call on the main
 * thread.
 */
object ApiConnection {

    /**
     * Built once from the system property "school.api.url" when set, else Constant.getBaseUrl().
     * Retrofit posts callbacks to the main thread by itself only on a Dalvik VM, so the executor is
     * given here.
     */
    val client: Retrofit by lazy {
        // The Handler is made inside the lazy block, so the first access to client builds both;
        // Retrofit's baseUrl must end with "/" or build throws, whichever source supplies it.
        val mainThread = Handler(Looper.getMainLooper())
        Retrofit.Builder()
                .baseUrl(System.getProperty("school.api.url") ?: Constant.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { mainThread.post(it) }
                .build()
    }

    /**
     * With loader true, the given dialog (or Utils.getLoader) shows until the answer arrives. On
     * success the listener gets BaseData.data as text: a JSON string as its plain text, anything
     * else as JSON.
     */
    fun connectPost(context: Context, title: String, loader: Boolean, dialog: Dialog?,
                    call: Call<BaseData>, listener: ConnectListener) {
        // With loader false no dialog is shown at all, even when one is passed in.
        val progress = if (loader) dialog ?: Utils.getLoader(context) else null
        progress?.show()
        // The request URL goes to Utils.checkLog before the call is enqueued.
        Utils.checkLog(title, call.request().url(), null)
        call.enqueue(object : Callback<BaseData> {
            override fun onResponse(call: Call<BaseData>, response: Response<BaseData>) {
                progress?.dismiss()
                val body = response.body()
                try {
                    // A non-2xx code, or a 2xx with no parsed body, both go to onFailure with the
                    // answer's headers.
                    if (!response.isSuccessful || body == null) {
                        listener.onFailure(response.headers())
                    } else if (body.status == Constant.STATUS_CODE.OK) {
                        val data = body.data
                        // BaseData.data is read by Gson as a plain Object, so objects and arrays
                        // arrive as maps and lists with numbers as Double, and toJson turns them
                        // back into text; a number 3 in the answer comes back as 3.0.
                        listener.onResponseSuccess(data as? String ?: Gson().toJson(data),
                                response.headers(), response.code())
                    } else {
                        listener.onResponseFailure(body, response.headers(), response.code())
                    }
                } catch (e: Exception) {
                    Utils.checkLog(title, "Answer not handled", e)
                    listener.onException(response.headers(), response.code())
                }
            }

            override fun onFailure(call: Call<BaseData>, t: Throwable) {
                progress?.dismiss()
                Utils.checkLog(title, "Call failed", t)
                // IOException covers a missing network and timeouts; anything else reaches
                // onFailure with empty headers, since no answer exists to take headers from.
                if (t is IOException) {
                    listener.onConnectionFailure()
                } else {
                    listener.onFailure(Headers.of())
                }
            }
        })
    }

    interface ConnectListener {
        fun onResponseSuccess(response: String, headers: Headers, code: Int)

        fun onResponseFailure(response: BaseData, headers: Headers, code: Int)

        fun onFailure(headers: Headers)

        fun onConnectionFailure()

        fun onException(headers: Headers, code: Int)
    }
}
