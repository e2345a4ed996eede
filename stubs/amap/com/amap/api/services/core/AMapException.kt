/*
 * Stand-in for the AMap search SDK's AMapException, not the SDK: only the result codes used here.
 */
package com.amap.api.services.core

class AMapException(message: String? = null) : Exception(message) {
    companion object {
        /** The search SDK reports a successful request as 1000, also when nothing was found. */
        const val CODE_AMAP_SUCCESS = 1000
    }
}
