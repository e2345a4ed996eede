/*
 * Draws the shipping address list screen and, above it, a delete confirmation dialog. It shows one
 * of four views in turn: a spinner on the first load, an error with a retry button, an empty
 * notice, or a refreshable paged list. Data comes in as constructor values, and user actions go
 * back through AddressViewModel. The dialog depends only on the shared pendingDeleteAddressState,
 * which each row also receives; while it holds an address the dialog stays up, and setting it to
 * null closes it.
 */
package com.talsatec.silverhair.ui.feature.mall

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.ui.components.ConfirmDialogIcon
import com.fenvovel.mryq.ui.components.ConfirmDialog
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.feature.order.AddressViewModel
import com.fenvovel.mryq.utils.CustomToast

/**
 * Holds one snapshot of screen state; it is drawn by calling the instance with the scaffold's
 * inner padding from inside a composable.
 */
internal class NewShippingAddressScreenContent(
    private val isLoading: Boolean,
    private val addresses: List<AddressItem>,
    private val error: String?,
    private val viewModel: AddressViewModel,
    private val isLoadingMore: Boolean,
    private val hasMore: Boolean,
    private val deletingAddressId: String?,
    private val settingDefaultAddressId: String?,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val selectMode: Boolean,
    private val onSelectAddress: (AddressItem) -> Unit,
    private val pendingDeleteAddressState: MutableState<AddressItem?>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The full-screen spinner is used only when nothing is loaded yet; with, say, five
        // addresses and isLoading true, the list branch runs and shows the refresh through
        // isRefreshing instead.
        if (isLoading && addresses.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color(0xFFFD6D03))
            }
        } else if (error != null && addresses.isEmpty()) {
            // An error takes over the screen only when the list is empty, so a failed refresh over
            // loaded rows leaves those rows visible.
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = error, color = Color(0xFF666666), fontSize = 14.sp)
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = { viewModel.refreshAddresses() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFD6D03)),
                ) {
                    Text(text = "重试")
                }
            }
        } else if (addresses.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "暂无收货地址", color = Color(0xFF999999), fontSize = 14.sp)
            }
        } else {
            // Refresh and paging both go through the view model, which is expected to send new
            // addresses, isLoadingMore and hasMore back through a new instance of this class.
            RefreshableLazyColumn(
                isRefreshing = isLoading,
                onRefresh = { viewModel.refreshAddresses() },
                onLoadMore = { viewModel.loadMoreAddresses() },
                isLoadingMore = isLoadingMore,
                hasMore = hasMore,
                isEmpty = addresses.isEmpty(),
                modifier = Modifier.padding(innerPadding).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 12.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by address_id, so they keep their state when the list changes;
                // ids must be unique, because Compose rejects duplicate keys.
                items(
                    count = addresses.size,
                    key = { addresses[it].address_id }) {
                    // Each row gets the whole list plus its index and picks out its own address.
                    ShippingAddressItem(
                        addresses, 
                        deletingAddressId, 
                        settingDefaultAddressId, 
                        viewModel, 
                        context, 
                        onNavigate, 
                        selectMode, 
                        onSelectAddress, 
                        pendingDeleteAddressState, 
                        it
                    )
                }
            }
        }

        // This check sits outside the branches above, so the dialog can appear over any of the
        // four views.
        val pendingDelete = pendingDeleteAddressState.value
        if (pendingDelete != null) {
            // The dialog counts as busy only while the in-flight deletion is for this same
            // address; during that time it shows its processing text and cannot be dismissed.
            val deleting = deletingAddressId == pendingDelete.address_id
            val onDismiss = { pendingDeleteAddressState.value = null }
            ConfirmDialog(
                title = "确认删除",
                message = "确定删除该收货地址吗？删除后不可恢复。",
                onDismiss = onDismiss,
                onConfirm = {
                    viewModel.deleteAddress(pendingDelete.address_id) { success, _ ->
                        if (success) {
                            // The pending address is cleared only on success; after a failure the
                            // dialog stays open with the same address so the user can confirm
                            // again.
                            CustomToast.success(context, "删除成功")
                            pendingDeleteAddressState.value = null
                        } else {
                            CustomToast.failure(context, "删除失败")
                        }
                    }
                },
                confirmText = "确认删除",
                isOperating = deleting,
                icon = ConfirmDialogIcon.Warning,
                processingText = "删除中...",
                isDestructive = true,
                dismissible = !deleting,
            )
        }
    }
}
