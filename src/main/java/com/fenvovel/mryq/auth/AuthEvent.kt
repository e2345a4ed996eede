/*
 * Events signalling a lost session or changed user details, broadcast through AuthEventBus.
 */
package com.fenvovel.mryq.auth

sealed class AuthEvent {
    object Unauthorized : AuthEvent()
    data object UserInfoUpdated : AuthEvent()
}
