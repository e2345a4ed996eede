/*
 * Sends a real name and ID card number for verification on viewModelScope and reports the outcome
 * through callbacks, not observable state.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.user.UserRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import kotlinx.coroutines.launch

class RealNameVerifyViewModel : ViewModel() {
    private val userRepository = UserRepository()

    fun verifyRealName(
        realName: String,
        idCard: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            val result = userRepository.verifyRealName(realName, idCard)
            // Exactly one callback runs, and an error is turned into a message by errorMessage
            // before it is passed on.
            when (result) {
                is NetworkResult.Success -> onSuccess()
                is NetworkResult.Error -> onError(result.errorMessage())
            }
        }
    }
}
