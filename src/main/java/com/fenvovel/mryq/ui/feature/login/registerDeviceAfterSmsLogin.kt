/*
 * Creates a fresh push repository per call and passes back, as is, the registration result it
 * gives for regId.
 */
package com.fenvovel.mryq.ui.feature.login

import com.fenvovel.mryq.data.repository.PushRemoteRepository
import com.fenvovel.mryq.network.NetworkResult

internal suspend fun registerDeviceAfterSmsLogin(regId: String): NetworkResult<Unit> {
    val pushRemoteRepository = PushRemoteRepository()
    return pushRemoteRepository.registerDevice(regId)
}
