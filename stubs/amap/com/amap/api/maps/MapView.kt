/*
 * Stand-in for the AMap 3D map SDK's MapView, not the SDK: a plain FrameLayout that draws nothing
 * of its own. It holds one AMap controller and accepts the lifecycle calls the SDK asks for.
 */
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val amap = AMap()

    val map: AMap
        get() = amap

    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onDestroy() {
    }
}
