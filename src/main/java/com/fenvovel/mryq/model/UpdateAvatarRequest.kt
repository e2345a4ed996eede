/*
 * Carries the single avatar string for an avatar update request.
 */
package com.fenvovel.mryq.model

data class UpdateAvatarRequest(val avatar: String)
