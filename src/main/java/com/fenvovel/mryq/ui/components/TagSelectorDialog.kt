package com.fenvovel.mryq.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.fenvovel.mryq.model.TagItem
import com.fenvovel.mryq.api.interest.InterestApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall

/**
 * 标签筛选弹窗组件
 * @param visible 控制弹窗是否可见
 * @param onDismiss 关闭弹窗的回调
 * @param onTagSelected 选择标签的回调，返回用户选中的标签
 */
@Composable
fun TagSelectorDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onTagSelected: (TagItem) -> Unit
) {
    // 标签列表数据
    var tags = remember { mutableStateOf<List<TagItem>>(emptyList()) }

    // 记录当前选中的标签
    val selectedTag = remember { mutableStateOf<TagItem?>(null) }

    // 数据加载中状态
    val isLoadingTags = remember { mutableStateOf(false) }

    // 仅当弹窗可见时加载标签
    if (visible) {
        // 如果标签列表为空且未在加载，则加载标签列表
        LaunchedEffect(Unit) {
            if (tags.value.isEmpty() && !isLoadingTags.value) {
                // Runs once each time the dialog opens and is cancelled when it closes. The
                // remembered tags outlive a hide and reopen, so a loaded list is not fetched
                // again. An error or empty result leaves the list empty, and the next opening
                // requests again.
                fetchTags(isLoadingTags, tags)
            }
        }

        Dialog(onDismissRequest = onDismiss) {
            // 在铺满弹窗的容器中居中显示内容
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // Passes the state holders themselves, so the content reads and writes the
                    // same state as this function.
                    TagSelectorDialogContent(
                        onDismiss = onDismiss,
                        tags = tags,
                        selectedTag = selectedTag,
                        onTagSelected = onTagSelected,
                        isLoadingTags = isLoadingTags
                    )
                }
            }
        }
    }
}

// 抽取加载标签逻辑
private suspend fun fetchTags(
    isLoadingTags: MutableState<Boolean>,
    tags: MutableState<List<TagItem>>
) {
    // Set before the request, so a recomposition during the request skips a second fetch.
    isLoadingTags.value = true
    try {
        val result = safeApiCall {
            NetworkManager.create(InterestApiService::class.java).getInterestTags()
        }
        when (result) {
            is NetworkResult.Success -> {
                // Null data becomes an empty list, which keeps the load condition true.
                tags.value = result.data ?: emptyList()
            }
            is NetworkResult.Error -> {
                // 失败时不更新标签列表
            }
        }
    } finally {
        // Cleared after both outcomes, or on cancellation, so the guard can fetch again.
        isLoadingTags.value = false
    }
}

@Composable
fun TagSelectorDialogPreview() {
    // 在预览功能中使用 remember 包装回调
    val onDismiss: () -> Unit = remember { {} }
    val onTagSelected: (TagItem) -> Unit = remember { { } }

    // 使用 TagSelectorDialog 进行预览
    TagSelectorDialog(
        visible = true,
        onDismiss = onDismiss,
        onTagSelected = onTagSelected
    )
}
