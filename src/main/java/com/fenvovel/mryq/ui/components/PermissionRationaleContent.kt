/*
 * Text explaining a permission: its label, its purpose and its usage scene.
 */
package com.fenvovel.mryq.ui.components

data class PermissionRationaleContent(
    val permissionLabel: String,
    val purpose: String,
    val usageScene: String,
)
