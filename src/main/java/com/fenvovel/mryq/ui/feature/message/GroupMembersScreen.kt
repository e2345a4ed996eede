/*
 * Shows the members of one group: a coroutine keyed on the group id pulls member pages from the IM
 * API, parses each page's JSON into MemberItem values and publishes the merged, de-duplicated list
 * into Compose state. The top bar shows the count of that list, and each row shows an avatar, a
 * name and an owner badge. The parsing helpers below accept several response shapes and field
 * names. Tapping the back icon calls onBack, and tapping a row passes that member's userId to
 * onNavigateToUserSpace.
 */
package com.fenvovel.mryq.ui.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.CommonHeader
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.utils.CustomToast

@Composable
fun GroupMembersScreen(
    groupId: String = "group_3d0932f8",
    onBack: () -> Unit = {},
    onNavigateToUserSpace: (userId: String) -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps a single service instance for the life of this composition, so recomposition
    // does not build a new one.
    val imApiService = remember { NetworkManager.create(ImApiService::class.java) }
    // The list starts empty, so the header reads a count of 0 and the list is blank until the
    // whole paging loop ends.
    var members by remember { mutableStateOf<List<MemberItem>>(emptyList()) }

    // Keyed on groupId, so a new id cancels the running load and starts again from page 1. The old
    // group's members stay on screen until the new list is assigned.
    LaunchedEffect(groupId) {
        val allMembers = mutableListOf<MemberItem>()
        var page = 1
        // With 100 per page and the 10-page cap, at most 1000 raw entries are fetched.
        val pageSize = 100
        var keepLoading = true
        // Fetch page by page while full pages come back, at most 10 pages
        while (keepLoading) {
            when (val result = safeApiCall {
                imApiService.getGroupMembers(
                    groupId = groupId,
                    page = page,
                    pageSize = pageSize
                )
            }) {
                is NetworkResult.Success -> {
                    val currentPageList = extractMembers(result.data)
                    allMembers += currentPageList
                    // Example: page 1 returns 100 entries, so page becomes 2; page 2 returns 37,
                    // so the loop stops with 137 entries. A full page 10 also stops the loop, at
                    // 1000.
                    val shouldContinue = currentPageList.size >= pageSize && page < 10
                    if (!shouldContinue) {
                        keepLoading = false
                    } else {
                        page += 1
                    }
                }
                is NetworkResult.Error -> {
                    // Error ends the loop without clearing allMembers, so pages that loaded
                    // earlier are still shown by the assignment after the loop.
                    CustomToast.failure(context, result.exception.message ?: "获取群成员失败")
                    keepLoading = false
                }
            }
        }
        // distinctBy keeps the first entry for each userId. Unique ids are needed because the
        // LazyColumn below keys its rows by userId, and Compose rejects duplicate keys.
        members = allMembers.distinctBy { it.userId }
    }

    Scaffold(
        topBar = {
            CommonHeader {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.back_left),
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp)
                                .align(Alignment.CenterStart)
                                .clickable { onBack() },
                            contentScale = ContentScale.Fit
                        )
                        // The count is taken after de-duplication, so it matches the number of
                        // rows.
                        Text(
                            text = "群成员(${members.size})",
                            modifier = Modifier.align(Alignment.Center),
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = Color(0xFFEEEEEE)
                    )
                }
            }
        },
        containerColor = Color.White
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.White),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)
        ) {
            // Keying rows by userId keeps each row's identity stable when the list is replaced.
            items(members, key = { it.userId }) { member ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onNavigateToUserSpace(member.userId) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null or blank URL skips the image request and draws the local placeholder
                    // directly. A URL that fails to load falls back to the same placeholder.
                    if (!member.avatarUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = member.avatarUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape),
                            placeholder = painterResource(id = DefaultImagePlaceholders.avatar),
                            error = painterResource(id = DefaultImagePlaceholders.avatar),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Image(
                            painter = painterResource(id = DefaultImagePlaceholders.avatar),
                            contentDescription = null,
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight with fill = false lets the name take only the width it needs, up
                        // to the remaining space. This keeps the owner badge right after a short
                        // name and stops a long name from pushing it out; the long name is cut
                        // with an ellipsis.
                        Text(
                            text = member.name,
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color(0xFF333333),
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (member.isOwner) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Image(
                                painter = painterResource(id = R.drawable.qz),
                                contentDescription = null,
                                modifier = Modifier.size(44.dp, 20.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                }
                // The 76dp inset equals 16dp row padding plus the 48dp avatar plus the 12dp
                // spacer, so the divider starts under the name rather than under the avatar.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 76.dp),
                    thickness = 0.5.dp,
                    color = Color(0xFFF0F0F0)
                )
            }
        }
    }
}

// Accepts either a bare array or an object holding the array under "list", "members" or "data"
private fun extractMembers(raw: JsonElement?): List<MemberItem> {
    // Any other JSON type, including null, and an object with none of the three array keys all
    // give an empty list.
    val listArray = when (raw) {
        is JsonArray -> raw
        is JsonObject -> {
            val dataObj = unwrapDataObject(raw)
            // The first key that holds an array wins, in the order list, members, data. If "data"
            // holds an array rather than an object, unwrapDataObject returns the outer object, so
            // that array is found by the third lookup.
            dataObj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: dataObj.get("members")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: dataObj.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
        }
        else -> null
    } ?: return emptyList()
    // mapNotNull drops entries that are not objects or have no usable id, so one bad entry does
    // not fail the whole page.
    return listArray.mapNotNull { memberElement ->
        val memberObj = asJsonObjectOrNull(memberElement) ?: return@mapNotNull null
        // Numeric ids are read through asString, so an id of 42 becomes "42" and matches string
        // ids when duplicates are removed.
        val userId = stringValue(memberObj, "user_id", "id", "uid") ?: return@mapNotNull null
        val nickname = stringValue(memberObj, "nickname", "name", "user_name", "user_nickname")
            ?: "未设置昵称"
        // Stays null when no key has a non-blank value, which sends the row to the placeholder
        // branch.
        val avatarUrl = stringValue(memberObj, "user_avatar", "avatar", "avatar_url", "head_img", "headImg")
        val role = stringValue(memberObj, "role", "member_role", "group_role")
        // Ownership holds if either boolean flag is true, or if the role string matches one of the
        // owner names. A flag given as 1 or "true" is not a JSON boolean and is ignored. The
        // English role names are compared without regard to case, while the last role literal
        // needs an exact match.
        val isOwner = memberObj.get("is_owner")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true
            || memberObj.get("isOwner")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true
            || (role != null && (role.equals("owner", ignoreCase = true)
                || role.equals("group_owner", ignoreCase = true)
                || role.equals("creator", ignoreCase = true)
                || role == "群主"))
        MemberItem(
            userId = userId,
            name = nickname,
            avatarUrl = avatarUrl,
            isOwner = isOwner
        )
    }
}

/**
 * Only an object under "data" is unwrapped. Any other value, or no "data" key, leaves the original
 * object as the one to search.
 */
private fun unwrapDataObject(obj: JsonObject): JsonObject {
    return obj.get("data")
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?: obj
}

private fun asJsonObjectOrNull(element: JsonElement): JsonObject? {
    return if (element.isJsonObject) element.asJsonObject else null
}

/**
 * Keys are tried in the order given. A key that is missing, JSON null or blank falls through to
 * the next key, and null is returned when no key gives a non-blank string.
 */
private fun stringValue(obj: JsonObject, vararg keys: String): String? {
    return keys.firstNotNullOfOrNull { key ->
        obj.get(key)
            ?.takeUnless { it.isJsonNull }
            ?.asString
            ?.takeIf { it.isNotBlank() }
    }
}
