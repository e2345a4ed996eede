/*
 * Shows a paged list of the user's IM groups as cards. Pages come from ImApiService.getGroups, and
 * loosely shaped JSON is parsed into GroupItem values. GroupListScreen keeps all paging state in
 * remembered mutable states, shared by an initial LaunchedEffect load, a pull-to-refresh path and
 * a load-more path. The first two replace the list with page 1, while load-more appends page
 * currentPage + 1. extractGroups and extractTotalCount accept a bare array or an object,
 * optionally wrapped in a "data" object, and try several key names for each field. GroupRow draws
 * one card and sends both card and button taps to the same callback.
 */
package com.fenvovel.mryq.ui.feature.message

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.ui.components.NetworkErrorState
import com.fenvovel.mryq.ui.components.RefreshableLazyColumn
import com.fenvovel.mryq.ui.components.WenbanEmptyState
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

@Composable
fun GroupListScreen(
    onBack: () -> Unit = {},
    onEnterGroup: (groupId: String, groupName: String) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    // Remembered so recomposition reuses one service instance instead of creating a new one each
    // time.
    val api = remember { NetworkManager.create(ImApiService::class.java) }
    val scope = rememberCoroutineScope()

    // All list state lives here and is read and written by refresh, loadMore and the initial
    // effect. currentPage is the last page merged into groups, and hasMore turns false once a page
    // comes back shorter than pageSize.
    val groups = remember { mutableStateOf<List<GroupItem>>(emptyList()) }
    val groupCount = remember { mutableStateOf(0) }
    val currentPage = remember { mutableStateOf(1) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val refreshError = remember { mutableStateOf<String?>(null) }

    // Sent as both size and pageSize, and also used as the end-of-data test. With a total of 23
    // groups, pages of 10, 10 and 3 arrive, and the short third page stops paging.
    val pageSize = 10

    fun refresh() {
        // Returns early while a refresh is marked running, so pulling during an ongoing refresh
        // starts no second request.
        if (isRefreshing.value) return
        scope.launch {
            isRefreshing.value = true
            refreshError.value = null
            // safeApiCall turns the call into NetworkResult.Success or NetworkResult.Error. On
            // success, result.data is the raw JSON payload that the extract functions below parse.
            val result = safeApiCall {
                api.getGroups(
                    page = 1,
                    size = pageSize,
                    pageSize = pageSize
                ).data
            }
            when (result) {
                is NetworkResult.Success -> {
                    val parsed = extractGroups(result.data)
                    groups.value = parsed
                    // The server total wins when present. If the response has no total key and 7
                    // groups parse, the count becomes 7.
                    groupCount.value = extractTotalCount(result.data) ?: parsed.size
                    currentPage.value = 1
                    // A full page means more may exist. 10 parsed gives true and 7 gives false;
                    // with exactly 10 groups in all, one extra request returns an empty page.
                    hasMore.value = parsed.size >= pageSize
                }
                is NetworkResult.Error -> {
                    // On failure the list already shown is kept. The message goes into
                    // refreshError, which picks the retry view only when the list is empty.
                    CustomToast.failure(context, result.exception.message ?: "获取群列表失败")
                    refreshError.value = result.exception.message
                }
            }
            isRefreshing.value = false
        }
    }

    fun loadMore() {
        // Load-more is skipped during a refresh, while another page is loading, or after the last
        // page, so pages are not requested out of order.
        if (isRefreshing.value) return
        if (isLoadingMore.value) return
        if (!hasMore.value) return
        scope.launch {
            isLoadingMore.value = true
            // The page number is committed only on success, so a failed page is requested again
            // with the same number on the next attempt.
            val nextPage = currentPage.value + 1
            val result = safeApiCall {
                api.getGroups(
                    page = nextPage,
                    size = pageSize,
                    pageSize = pageSize
                ).data
            }
            when (result) {
                is NetworkResult.Success -> {
                    val parsed = extractGroups(result.data)
                    // Each page is appended, dropping any groupId already shown, since the list key
                    // below needs every groupId to appear only once.
                    groups.value = (groups.value + parsed).distinctBy { it.groupId }
                    currentPage.value = nextPage
                    // Only cleared here. It is set back to true only when refresh or the initial
                    // load gets a full first page.
                    if (parsed.size < pageSize) hasMore.value = false
                }
                is NetworkResult.Error -> {
                    // Errors leave currentPage and hasMore untouched, so the next scroll to the
                    // end retries the same page.
                    CustomToast.failure(context, result.exception.message ?: "加载更多失败")
                }
            }
            isLoadingMore.value = false
        }
    }

    // Runs once when the screen enters composition, since its key is Unit. It mirrors refresh, but
    // on error it also resets the list, count, page and hasMore, so the empty or retry view is
    // shown.
    LaunchedEffect(Unit) {
        isRefreshing.value = true
        refreshError.value = null
        val result = safeApiCall {
            api.getGroups(
                page = 1,
                size = pageSize,
                pageSize = pageSize
            ).data
        }
        when (result) {
            is NetworkResult.Success -> {
                val parsed = extractGroups(result.data)
                groups.value = parsed
                groupCount.value = extractTotalCount(result.data) ?: parsed.size
                currentPage.value = 1
                hasMore.value = parsed.size >= pageSize
            }
            is NetworkResult.Error -> {
                CustomToast.failure(context, result.exception.message ?: "获取群列表失败")
                refreshError.value = result.exception.message
                groups.value = emptyList()
                groupCount.value = 0
                currentPage.value = 1
                hasMore.value = false
            }
        }
        isRefreshing.value = false
    }

    val bg = Color(0xFFF5F5F5)
    val brandOrange = Color(0xFFFF7E00)
    val list = groups.value
    // Prefer the server-reported total; fall back to the loaded size
    val headerGroupCount = groupCount.value.takeIf { it > 0 } ?: groups.value.size

    Scaffold(
        topBar = {
            CommonHeader {
                Text(
                    text = "返回",
                    modifier = Modifier.clickable { onBack() },
                    color = Color(0xFF212121),
                    fontSize = 14.sp
                )
                Text(
                    text = "参与群聊($headerGroupCount)",
                    color = Color(0xFF212121),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        },
        containerColor = bg
    ) { padding ->
        if (!isRefreshing.value && groups.value.isEmpty()) {
            // Reached only when no refresh is running and no group is loaded.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(bg),
                contentAlignment = Alignment.Center
            ) {
                // isTimeoutError judges the stored message. A timeout offers a retry that calls
                // refresh, and any other error, or none, shows the plain empty state.
                if (isTimeoutError(refreshError.value)) {
                    NetworkErrorState(modifier = Modifier.fillMaxSize(), onRetry = { refresh() })
                } else {
                    WenbanEmptyState(
                        modifier = Modifier.fillMaxWidth(),
                        message = "暂无群聊",
                        subMessage = "去报名参加活动然后加入群聊吧"
                    )
                }
            }
        } else {
            // Pull and end-of-list events go to refresh and loadMore, whose guards drop
            // overlapping calls.
            RefreshableLazyColumn(
                isRefreshing = isRefreshing.value,
                onRefresh = { refresh() },
                isLoadingMore = isLoadingMore.value,
                onLoadMore = { loadMore() },
                hasMore = hasMore.value,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(bg),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                isEmpty = !isRefreshing.value && groups.value.isEmpty()
            ) {
                // Keys by groupId, which relies on loadMore dropping repeated ids when it appends
                // a page.
                items(list, key = { it.groupId }) { item ->
                    GroupRow(
                        item = item,
                        accent = brandOrange,
                        onClick = { onEnterGroup(item.groupId, item.name) }
                    )
                }
            }
        }
    }
}

/**
 * Lays out one card: a square group avatar, the name with member count over an owner line, then an
 * enter button. Both the card and the button call onClick.
 */
@Composable
internal fun GroupRow(item: GroupItem, accent: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = shape,
        color = Color.White,
        shadowElevation = 1.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // avatar
            Surface(
                modifier = Modifier.size(52.dp),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFF2F2F2)
            ) {
                // Null, empty or whitespace-only URLs skip the image load and go straight to the
                // text placeholder.
                val url = item.avatarUrl?.trim().orEmpty()
                if (url.isNotEmpty()) {
                    Box(contentAlignment = Alignment.Center) {
                        // Loading and error slots reuse the no-URL placeholder, so a missing
                        // avatar and a failed one look alike.
                        SafeSubcomposeAsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            loading = { Text("群", fontSize = 14.sp, color = Color(0xFFFF5A00)) },
                            error = { Text("群", fontSize = 14.sp, color = Color(0xFFFF5A00)) },
                            success = {
                                androidx.compose.foundation.Image(
                                    painter = it.painter,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        )
                    }
                } else {
                    Box(contentAlignment = Alignment.Center) {
                        Text("群", fontSize = 14.sp, color = Color(0xFFFF5A00))
                    }
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // memberCount is 0 when the response had no numeric member field, so such groups
                // show "(0)".
                Text(
                    text = "${item.name}(${item.memberCount})",
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(
                        modifier = Modifier.size(18.dp),
                        shape = CircleShape,
                        color = Color(0xFFF2F2F2)
                    ) {
                        // Same rule as the group avatar, drawn in an 18dp circle for the owner.
                        val url = item.ownerAvatarUrl?.trim().orEmpty()
                        if (url.isNotEmpty()) {
                            Box(contentAlignment = Alignment.Center) {
                                SafeSubcomposeAsyncImage(
                                    model = url,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                    loading = { Text("", fontSize = 8.sp, color = Color(0xFFFF5A00)) },
                                    error = { Text("", fontSize = 8.sp, color = Color(0xFFFF5A00)) },
                                    success = {
                                        androidx.compose.foundation.Image(
                                            painter = it.painter,
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                    }
                                )
                            }
                        } else {
                            Box(contentAlignment = Alignment.Center) {
                                Text("", fontSize = 8.sp, color = Color(0xFFFF5A00))
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = item.ownerNickname.ifBlank { " " },
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // isOwner comes from extractGroups comparing the owner id with the stored user
                    // id. The badge image appears only in that case.
                    if (item.isOwner) {
                        Spacer(Modifier.width(8.dp))
                        androidx.compose.foundation.Image(
                            painter = painterResource(R.drawable.qz),
                            contentDescription = null,
                            modifier = Modifier.size(width = 38.dp, height = 18.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(10.dp))
            // clip comes before background and clickable, so the gradient and the touch area both
            // follow the rounded shape. A tap here fires the same onClick as the card.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFFFB300), Color(0xFFFF7E00))))
                    .clickable { onClick() },
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "进入群聊",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Only object responses can carry a total, after an optional "data" unwrap. The first numeric
 * value among total, total_count and count wins. A bare array returns null, so callers fall back
 * to the parsed size.
 */
private fun extractTotalCount(raw: JsonElement?): Int? {
    if (raw == null) return null
    if (raw is JsonObject) {
        val obj = unwrapDataObject(raw)
        val t = obj.intValue("total", "total_count", "count")
        if (t != null) return t
    }
    return null
}

/**
 * Finds the array in this order: a bare array, then list, groups or data on the unwrapped object.
 * For {"data":{"list":[...]}} the unwrap yields the inner object and "list" is used. For
 * {"data":[...]} no unwrap happens, and the third lookup finds the array.
 */
private fun extractGroups(raw: JsonElement?): List<GroupItem> {
    val arr = when (raw) {
        is JsonArray -> raw
        is JsonObject -> {
            val obj = unwrapDataObject(raw)
            obj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: obj.get("groups")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: obj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
        }
        else -> null
    } ?: return emptyList()

    // Read once per parse and compared with each group's owner id to set isOwner.
    val userId = AuthStorage.getUserId()

    return buildList {
        for (el in arr) {
            // Elements that are not objects, and entries without a string id, are dropped. {"id":
            // 5} is skipped because stringValue accepts only JSON strings.
            val obj = el.asJsonObjectOrNull() ?: continue
            val id = obj.stringValue("group_id", "id", "groupId") ?: continue
            add(
                GroupItem(
                    groupId = id,
                    name = obj.stringValue("name", "group_name", "title") ?: "群聊",
                    avatarUrl = obj.stringValue("avatar", "group_avatar", "avatar_url"),
                    memberCount = obj.intValue("member_count", "memberCount", "count") ?: 0,
                    ownerId = obj.stringValue("owner_id", "ownerId"),
                    ownerNickname = (obj.stringValue("owner_nickname", "ownerNickname", "owner_name") ?: ""),
                    ownerAvatarUrl = obj.stringValue("owner_avatar", "ownerAvatar", "owner_avatar_url"),
                    isOwner = (obj.stringValue("owner_id", "ownerId")?.let { it.isNotBlank() && !userId.isNullOrBlank() && it == userId }) == true
                )
            )
        }
    }
}

/**
 * Unwraps only when "data" holds an object. An array, a primitive or a missing "data" returns the
 * original object, which lets extractGroups still read a "data" array.
 */
private fun unwrapDataObject(obj: JsonObject): JsonObject {
    val data = obj.get("data")?.asJsonObjectOrNull()
    return data ?: obj
}

private fun JsonElement.asJsonObjectOrNull(): JsonObject? {
    return if (isJsonObject) asJsonObject else null
}

// First key holding a JSON string wins
private fun JsonObject.stringValue(vararg keys: String): String? {
    for (key in keys) {
        val el = get(key)
        // isString rejects numbers and booleans, and JSON null fails isJsonPrimitive, so {"name":
        // null, "title": "A"} yields "A".
        if (el != null && el.isJsonPrimitive && el.asJsonPrimitive.isString) return el.asString
    }
    return null
}

// First key holding a JSON number wins
private fun JsonObject.intValue(vararg keys: String): Int? {
    for (key in keys) {
        val el = get(key)
        // Numeric strings such as "12" are skipped. asInt goes through Number.intValue, so a
        // fractional value like 3.7 becomes 3.
        if (el != null && el.isJsonPrimitive && el.asJsonPrimitive.isNumber) return el.asInt
    }
    return null
}
