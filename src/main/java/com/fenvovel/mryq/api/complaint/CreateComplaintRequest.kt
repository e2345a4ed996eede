/*
 * Complaint body for createComplaint; images default to an empty list.
 */
package com.fenvovel.mryq.api.complaint

data class CreateComplaintRequest(
    val targetType: String,
    val targetId: String,
    val reason: String,
    val content: String,
    val images: List<String> = emptyList()
)
