/*
 * Location label for an activity, using a fixed placeholder when location_name is null or blank.
 */
package com.fenvovel.mryq.model

fun SquareActivityItem.resolveLocationLabel(): String {
    return location_name?.takeIf { it.isNotBlank() } ?: "暂无地址"
}
