/*
 * Version status flag, which is false when the field is absent.
 */
package com.fenvovel.mryq.api.app

data class AppVersionStatusData(
    val status: Boolean = false,
)
