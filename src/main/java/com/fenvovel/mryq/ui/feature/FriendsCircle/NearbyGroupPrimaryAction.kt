/*
 * Describes the main button shown for a nearby group: its label and whether it can be pressed.
 * Each variant that carries an id is enabled only when that id is not blank.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

internal sealed class NearbyGroupPrimaryAction(
    val label: String,
    val enabled: Boolean
) {
    data class Register(val activityId: String) : NearbyGroupPrimaryAction(
        label = "报名活动",
        enabled = activityId.isNotBlank()
    )

    data class EnterGroup(val groupId: String, val groupName: String) : NearbyGroupPrimaryAction(
        label = "进入群聊",
        enabled = groupId.isNotBlank()
    )

    data class ViewActivity(val activityId: String) : NearbyGroupPrimaryAction(
        label = "查看活动详情",
        enabled = activityId.isNotBlank()
    )

    /**
     * Registered and Loading carry no data and are always disabled.
     */
    data object Registered : NearbyGroupPrimaryAction(
        label = "已报名",
        enabled = false
    )

    data object Loading : NearbyGroupPrimaryAction(
        label = "查询报名状态...",
        enabled = false
    )
}
