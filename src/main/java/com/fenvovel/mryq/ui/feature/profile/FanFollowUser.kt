/*
 * One fan or followed user, including age, location and a button-state string.
 */
package com.fenvovel.mryq.ui.feature.profile

data class FanFollowUser(
    val userId: String,
    val name: String,
    val avatarUrl: String,
    val age: Int,
    val gender: String,
    val location: String,
    val buttonState: String,
)
