/*
 * Card data for an uploaded program; cover may be null, and status has a default.
 */
package com.fenvovel.mryq.ui.feature.home

data class HomeUploadedProgramData(
    val coverUrl: String? = null,
    val title: String,
    val category: String,
    val listedAtLabel: String,
    val statusLabel: String = "已上传"
)
