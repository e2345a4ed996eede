/*
 * Lists the three kinds of interaction an interaction item can represent.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

enum class FriendsCircleInteractionType {
    COMMENT,
    LIKE,
    REPLY
}
