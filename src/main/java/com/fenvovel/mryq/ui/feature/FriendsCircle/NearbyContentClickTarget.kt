/*
 * Tells which kind of nearby list row received a click.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

enum class NearbyContentClickTarget {
    GROUP_ITEM,
    ACTIVITY_ITEM
}
