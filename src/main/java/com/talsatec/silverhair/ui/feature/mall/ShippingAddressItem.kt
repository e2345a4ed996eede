package com.talsatec.silverhair.ui.feature.mall

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.ui.feature.order.AddressViewModel
import com.fenvovel.mryq.utils.CustomToast

/** 收货人姓名字体（项目内没有像素字体资源，用等宽字体代替）。 */
internal val PixelFontFamily: FontFamily = FontFamily.Monospace

/** 省市区 + 详细地址 */
internal fun AddressItem.fullAddress(): String = "$province$city$district$detail"

/**
 * The edit route of add_shipping_address, every value URI-encoded so a '&' or '/' in an address
 * cannot split the query.
 */
internal fun editShippingAddressRoute(address: AddressItem): String =
    "add_shipping_address?addressId=${Uri.encode(address.address_id)}" +
        "&name=${Uri.encode(address.name)}&phone=${Uri.encode(address.phone)}" +
        "&province=${Uri.encode(address.province)}&city=${Uri.encode(address.city)}" +
        "&district=${Uri.encode(address.district)}&detail=${Uri.encode(address.detail)}" +
        "&isDefault=${address.is_default}"

/**
 * One row of the address list: edit opens the edit page, delete asks through
 * pendingDeleteAddressState, set-default runs one request at a time, and in select mode a tap
 * hands the address back.
 */
@Composable
internal fun LazyItemScope.ShippingAddressItem(
    addresses: List<AddressItem>,
    deletingAddressId: String?,
    settingDefaultAddressId: String?,
    viewModel: AddressViewModel,
    context: Context,
    onNavigate: (String) -> Unit,
    selectMode: Boolean,
    onSelectAddress: (AddressItem) -> Unit,
    pendingDeleteAddressState: MutableState<AddressItem?>,
    index: Int
) {
    val address = addresses[index]
    AddressCard(
        address = address,
        isDefault = address.is_default,
        isDeleting = deletingAddressId == address.address_id,
        onEdit = { onNavigate(editShippingAddressRoute(address)) },
        onDelete = { pendingDeleteAddressState.value = address },
        onSetDefault = {
            if (settingDefaultAddressId == null) {
                viewModel.setDefaultAddress(address) { success, message ->
                    if (success) CustomToast.success(context, message) else CustomToast.failure(context, message)
                }
            }
        },
        clickable = selectMode,
        onAddressSelect = onSelectAddress
    )
}
