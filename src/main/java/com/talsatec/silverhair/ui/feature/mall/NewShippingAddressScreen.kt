/*
 * Shows the user's shipping addresses from AddressViewModel as a paged list, with a full-screen
 * spinner while loading, an error view with retry, and an add button pinned at the bottom. The
 * screen reads the view model's state on each composition, refreshes it on entry, and asks for the
 * next page when the list is scrolled to its end. Each AddressCard only renders one address and
 * reports taps back through callbacks. Delete requests go through showDeleteDialog, which holds
 * the address awaiting confirmation, and only a confirmed dialog reaches the view model.
 */
package com.talsatec.silverhair.ui.feature.mall

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter

import com.fenvovel.mryq.model.AddressItem
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.feature.order.AddressViewModel

/**
 * When selectable is true, tapping a whole card passes its address to onAddressSelect. onNavigate
 * receives either the fixed add route or a route built by editShippingAddressRoute for the tapped
 * address. The viewModel default comes from the current ViewModelStoreOwner, so screens sharing
 * that owner share one instance.
 */
@Composable
fun NewShippingAddressScreen(
    onBack: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    selectable: Boolean = false,
    onAddressSelect: (AddressItem) -> Unit = {},
    viewModel: AddressViewModel = viewModel()
) {
    val context = LocalContext.current
    // These locals are snapshots for this composition only; the scroll collector below reads the
    // viewModel fields directly instead, because its coroutine outlives the composition and would
    // otherwise keep seeing the first values.
    val addresses = viewModel.addresses
    val isLoading = viewModel.isLoading
    val isLoadingMore = viewModel.isLoadingMore
    val hasMore = viewModel.hasMore
    val error = viewModel.error
    val deletingAddressId = viewModel.deletingAddressId
    val settingDefaultAddressId = viewModel.settingDefaultAddressId

    // 控制删除确认对话框的显示
    var showDeleteDialog by remember { mutableStateOf<AddressItem?>(null) }
    
    // 每次进入页面都刷新地址列表数据
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition.
        viewModel.refreshAddresses()
    }
    
    // The content lambda applies the Scaffold padding so the list is not drawn under the nav bar
    // or the bottom button; the loading box ignores it and fills the whole area.
    Scaffold(
        topBar = { CommonNavBar(title = "收货地址", onBack = onBack) },
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(WindowInsets.navigationBars.asPaddingValues())
                    .padding(16.dp)
            ) {
                // The transparent container and zero content padding let the inner gradient Box
                // fill the entire button, with the same 24.dp shape clipping the gradient.
                Button(
                    onClick = { onNavigate("add_shipping_address") },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xFFEB6B4F),
                                    Color(0xFFFC8286)
                                )
                            ), RoundedCornerShape(24.dp),
                        ),
                        contentAlignment = Alignment.Center
                    ) { Text("+  新增收货地址", color = Color.White) }
                }
            }
        },
        containerColor = Color(0xFFF9F9F9)
    ) { padding ->
        when {
            // Loading is checked first, so during a refresh the spinner replaces both the error
            // view and any addresses already loaded.
            isLoading -> {
                // 全屏加载显示，确保接口拿到数据后再渲染UI
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFF9EDF9)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // Only reached when not loading; retry calls the same refresh as entry, which goes
            // back through the loading branch.
            error != null -> {
                Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).background(Color(0xFFF9EDF9)), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { viewModel.refreshAddresses() }) { Text("重试") }
                }
            }
            else -> {
                // The list state is remembered inside this branch, so leaving it for loading or
                // error and coming back creates a new state and the list starts again from the
                // top.
                Column(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFFF9EDF9))) {
                    val listState = rememberLazyListState()

                    // 监听滚动到底部并加载更多（添加可见性和稳定性检查）
                    LaunchedEffect(listState) {
                        // snapshotFlow emits only when the last visible index changes, and 0
                        // stands in for an empty layout, which the filter below then drops.
                        snapshotFlow { 
                            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 
                        }
                            .filter { index ->
                                // 确保列表已经可见且有有效数据
                                index > 0 && 
                                viewModel.hasMore && 
                                !viewModel.isLoadingMore && 
                                !viewModel.isLoading &&
                                viewModel.addresses.isNotEmpty()
                            }
                            .debounce(300) // 防抖，避免快速滚动时频繁触发
                            .collect { lastIndex ->
                                val total = listState.layoutInfo.totalItemsCount
                                // totalItemsCount includes the footer item, so with 10 addresses
                                // total is 11 and loading starts only once index 10, the footer,
                                // is the last visible item after scrolling pauses for 300 ms.
                                if (lastIndex >= total - 1) {
                                    viewModel.loadMoreAddresses()
                                }
                            }
                    }

                    // weight(1f) gives the list all of the column's height left over.
                    LazyColumn(state = listState, modifier = Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Keying by address_id keeps each card's item state tied to its address
                        // when items are inserted or removed; LazyColumn throws if two addresses
                        // share an id. The set-default callback ignores its id argument, uses the
                        // captured address, and drops taps while any set-default request is in
                        // flight.
                        items(addresses, key = { it.address_id }) { a ->
                            AddressCard(
                                address = a,
                                clickable = selectable,
                                onAddressSelect = onAddressSelect,
                                onDelete = {
                                    // 显示删除确认对话框
                                    showDeleteDialog = a
                                },
                                isDeleting = deletingAddressId != null,
                                onEdit = {
                                    // 跳转到编辑页面，传递地址参数
                                    onNavigate(editShippingAddressRoute(a))
                                },
                                isDefault = a.is_default,
                                onSetDefault = { id -> if (settingDefaultAddressId == null) viewModel.setDefaultAddress(a) }
                            )
                        }
                        // The footer is always the last item and switches between a spinner while
                        // a page loads, an end-of-list note when hasMore is false, and a spacer
                        // otherwise.
                        item {
                            if (isLoadingMore) {
                                Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                            } else if (!hasMore) {
                                Box(modifier = Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                                    Text("没有更多了", fontSize = 12.sp, color = Color.Gray)
                                }
                            } else {
                                Spacer(Modifier.height(16.dp))
                            }
                        }
                    }
                }
                
                // 删除确认对话框
                showDeleteDialog?.let { address ->
                    AlertDialog(
                        onDismissRequest = { showDeleteDialog = null },
                        title = { Text("删除收货地址") },
                        text = { Text("确定要删除该收货地址吗？") },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    viewModel.deleteAddress(address.address_id)
                                    showDeleteDialog = null
                                    // 显示成功提示
                                    Toast.makeText(context, "地址删除成功", Toast.LENGTH_SHORT).show()
                                }
                            ) {
                                // Confirming starts the delete, clears the dialog state and shows
                                // the toast in the same click handler, so the toast appears as
                                // soon as the request is issued.
                                Text("确定")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showDeleteDialog = null }) {
                                // Cancel and outside-dismiss both just clear showDeleteDialog,
                                // leaving the address untouched.
                                Text("取消")
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Stateless card for one address: it holds no state of its own and reports every action through
 * the callbacks. The top row shows the default label or a set-default chip and a radio button.
 * Below come the name and phone, the full address and a postcode line.
 */
@Composable
fun AddressCard(
    address: AddressItem,
    isDefault: Boolean = false,
    isDeleting: Boolean = false,
    onEdit: () -> Unit = {},
    onDelete: () -> Unit = {},
    onSetDefault: (String) -> Unit = {},
    clickable: Boolean = false,
    onAddressSelect: (AddressItem) -> Unit = {}
) {
    val primaryText = Color(0xFF333333)
    val secondaryText = Color(0xFF666666)
    
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .then(
                // 仅在可选择模式下整张卡片可点击
                if (clickable) {
                    // The else branch adds an empty Modifier, so in non-selectable mode the card
                    // has no click handler and no ripple.
                    Modifier.clickable { onAddressSelect(address) }
                } else {
                    Modifier
                }
            )
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // 顶部两部分容器：设为默认地址(点击按钮) 和 默认地址(多选)
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 设为默认地址按钮/提示（占据整行宽度的一部分）
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // A default address shows a plain label; any other address gets a tappable
                    // chip. The radio button to the right also calls onSetDefault, and because it
                    // handles its own clicks, tapping it does not also trigger the card's select
                    // click.
                    if (isDefault) {
                        Text("默认地址", fontSize = 14.sp, color = Color(0xFFEB6B4F))
                    } else {
                        Box(
                            modifier = Modifier.clickable { onSetDefault(address.address_id) },
                            contentAlignment = Alignment.Center
                        ) {
                            Box(
                                modifier = Modifier
                                    .background(
                                        color = Color(0xFFEB6B4F),
                                        shape = RoundedCornerShape(16.dp)
                                    )
                                    .padding(horizontal = 12.dp, vertical = 6.dp)
                            ) {
                                Text("设为默认地址", fontSize = 14.sp, color = Color.White)
                            }
                        }
                    }
                }

                // 默认地址多选框放在右侧（与顶部容器右侧对齐）
                RadioButton(
                    modifier = Modifier.padding(start = 8.dp),
                    selected = isDefault,
                    onClick = { 
                        // 点击默认地址多选框时，只执行设为默认地址操作，不触发地址选择
                        onSetDefault(address.address_id)
                    },
                    colors = RadioButtonDefaults.colors(
                        selectedColor =  Color(0xFFEB6B4F),
                        unselectedColor = Color(0xFFEB6B4F)
                    )
                )
            }

            Spacer(Modifier.height(12.dp))

            // 姓名（左对齐，红色像素风字体）/ 电话（右对齐）
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the remaining width and wrap, so a long name
                // cannot push the phone number off the right edge.
                Text(
                    address.name,
                    modifier = Modifier.weight(1f),
                    fontFamily = PixelFontFamily,
                    fontSize = 18.sp,
                    color = Color(0xFFFF2D55),
                    textAlign = TextAlign.Start
                )
                // With no weight, the phone keeps its natural width at the row's end.
                Text(
                    address.phone,
                    fontSize = 14.sp,
                    color = secondaryText,
                    textAlign = TextAlign.End
                )
            }

            Spacer(Modifier.height(8.dp))

            // 地址详情（上下两排：详细地址 / 邮政编码）
            Column {
                // 详细地址
                Text(address.fullAddress(), fontSize = 14.sp, color = primaryText, )
                Spacer(Modifier.height(9.dp))
                // 邮政编码（如果没有则显示占位或空）
                val postcodeText = "这里要邮编"
                Text(postcodeText, fontSize = 14.sp, color = secondaryText,)
            }
            // 底部留白
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * The preview calls the screen with all defaults, so every callback is a no-op and viewModel()
 * supplies the view model.
 */
@Preview(showBackground = true)
@Composable
fun PreviewNewShippingAddressScreen() {
    NewShippingAddressScreen()
}
