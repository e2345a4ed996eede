/*
 * A shared, app-wide channel for auth events: senders call emit, and observers collect events.
 */
package com.fenvovel.mryq.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AuthEventBus {
    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 1)
    val events = _events.asSharedFlow()

    fun emit(event: AuthEvent) {
        // The tryEmit result is ignored, so an event is dropped if the one spare buffer slot is
        // full.
        _events.tryEmit(event)
    }
}
