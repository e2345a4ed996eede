/*
 * Value type holding a contact's id, name and an avatar URL that defaults to null.
 */
package com.fenvovel.mryq.ui.components

data class ShareContactItem(
    val id: String,
    val name: String,
    val avatarUrl: String? = null
)
