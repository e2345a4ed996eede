/*
 * Keeps a paged list of addresses as Compose state and lets a screen refresh it, append later
 * pages, delete one entry and mark one as default. Each action runs in viewModelScope and raises
 * its own in-flight flag. refreshAddresses restarts paging at page 1, and loadMoreAddresses builds
 * on currentPage, merging pages by address_id. Delete and set-default call the server first,
 * change the local list only on success, and report back through an onResult callback.
 */
package com.fenvovel.mryq.ui.feature.order

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.mall.MallApiService
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.model.AddAddressRequest
import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.launch

class AddressViewModel : ViewModel() {
    private val apiService = NetworkManager.create(UserApiService::class.java)
    private val mallApiService = NetworkManager.create(MallApiService::class.java)
    
    private val pageSize = 10
    /**
     * Page number of the last page whose items were actually merged; loadMoreAddresses requests
     * the page after it.
     */
    private var currentPage = 1

    var addresses by mutableStateOf<List<AddressItem>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var isLoadingMore by mutableStateOf(false)
        private set

    var hasMore by mutableStateOf(true)
        private set

    var deletingAddressId by mutableStateOf<String?>(null)
        private set

    var settingDefaultAddressId by mutableStateOf<String?>(null)
        private set

    fun fetchAddresses() {
        refreshAddresses()
    }

    fun refreshAddresses() {
        viewModelScope.launch {
            isLoading = true
            error = null
            currentPage = 1
            hasMore = true

            when (val result = safeApiCall { apiService.getAddresses(currentPage, pageSize) }) {
                is NetworkResult.Success -> {
                    val list = result.data?.list.orEmpty()
                    addresses = list
                    // A full page suggests more may exist: 10 items gives true, 7 gives false.
                    hasMore = list.size >= pageSize
                }
                is NetworkResult.Error -> {
                    error = result.exception.message
                    // On failure the list is cleared, and the error text is left for the screen to
                    // show.
                    addresses = emptyList()
                }
            }

            isLoading = false
        }
    }

    fun loadMoreAddresses() {
        // Blocks paging while a refresh or another page load is running, or after the end has been
        // reached.
        if (isLoading || isLoadingMore || !hasMore) return

        viewModelScope.launch {
            isLoadingMore = true
            error = null
            val nextPage = currentPage + 1

            when (val result = safeApiCall { apiService.getAddresses(nextPage, pageSize) }) {
                is NetworkResult.Success -> {
                    val list = result.data?.list.orEmpty()
                    // Worked example: with 10 items held, a page of 10 that repeats 3 of them
                    // merges to 17, so addedCount is 7. The page then advances and hasMore stays
                    // true. If a page adds nothing new, currentPage is kept and hasMore turns
                    // false, which stops repeated requests.
                    val merged = (addresses + list).distinctBy { it.address_id }
                    val addedCount = merged.size - addresses.size
                    addresses = merged

                    if (addedCount > 0) {
                        currentPage = nextPage
                    }

                    hasMore = list.size >= pageSize && addedCount > 0
                }
                is NetworkResult.Error -> {
                    // The list and currentPage are kept, so a retry asks for the same page again.
                    error = result.exception.message
                }
            }

            isLoadingMore = false
        }
    }

    fun deleteAddress(addressId: String, onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        // Only one delete may run at a time. Later calls return without invoking onResult.
        if (deletingAddressId != null) return
        
        viewModelScope.launch {
            deletingAddressId = addressId
            val result = safeApiCall { apiService.deleteAddress(addressId) }
            when (result) {
                is NetworkResult.Success -> {
                    // 删除成功，从列表中移除
                    addresses = addresses.filter { it.address_id != addressId }
                    onResult(true, "删除成功")
                }
                is NetworkResult.Error -> {
                    onResult(false, result.exception.message ?: "删除失败，请稍后重试")
                }
            }
            // Cleared after either outcome so that another delete can start.
            deletingAddressId = null
        }
    }

    fun setDefaultAddress(address: AddressItem, onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        // A second request made while one is pending is dropped without a callback.
        if (settingDefaultAddressId != null) return
        // An address that is already the default reports success without any network call.
        if (address.is_default) {
            onResult(true, "已是默认地址")
            return
        }
        
        viewModelScope.launch {
            settingDefaultAddressId = address.address_id
            // The update sends the full address again, unchanged except for is_default.
            val request = AddAddressRequest(
                name = address.name,
                phone = address.phone,
                province = address.province,
                city = address.city,
                district = address.district,
                detail = address.detail,
                is_default = true
            )
            
            val result = safeApiCall { mallApiService.updateAddress(address.address_id, request) }
            when (result) {
                is NetworkResult.Success -> {
                    // 设置成功，更新本地列表中的默认状态
                    addresses = addresses.map {
                        // Sets the flag on the chosen address and clears it on every other one, so
                        // the local list shows a single default.
                        it.copy(is_default = it.address_id == address.address_id)
                    }
                    onResult(true, "设置成功")
                }
                is NetworkResult.Error -> {
                    onResult(false, result.exception.message ?: "设置失败，请稍后重试")
                }
            }
            settingDefaultAddressId = null
        }
    }
}
