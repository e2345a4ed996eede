package com.fenvovel.mryq.api.complaint

/**
 * 举报请求体（ComplaintApiService.create）。Property names are camelCase like CreateComplaintRequest;
 * reporterType says who files the report (ReportScreen sends "user"), category is the chosen
 * report reason.
 */
data class ComplaintReq(
    val targetType: String,
    val targetId: String,
    val reporterType: String,
    val category: String,
    val content: String,
    val images: List<String> = emptyList()
)
