/*
 * Stand-in for the AMap search SDK's Inputtips, not the SDK: there is no AMap service here, so a
 * request answers, on the main thread with code 1000, an empty list, as the SDK does when nothing
 * matches the keyword.
 */
package com.amap.api.services.help

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.AMapException

class InputtipsQuery(
    val keyword: String?,
    val city: String?,
) {
    var cityLimit: Boolean = false
}

class Inputtips(context: Context, var query: InputtipsQuery?) {

    fun interface InputtipsListener {
        fun onGetInputtips(tips: MutableList<Tip>?, rCode: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: InputtipsListener? = null

    fun setInputtipsListener(listener: InputtipsListener?) {
        this.listener = listener
    }

    fun requestInputtips(): MutableList<Tip> = mutableListOf()

    fun requestInputtipsAsyn() {
        val tips = requestInputtips()
        handler.post { listener?.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS) }
    }
}
