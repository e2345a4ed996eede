/*
 * Backs an interest-picking screen: it loads a list of interest tags, tracks up to five chosen
 * names, and sends the choice to the user API. A load first shows tags parsed from the stored
 * cache, then replaces them with a fresh download of a JSON string array. If the download fails it
 * falls back to the cache, and then to a built-in list. A download that parses to tags is written
 * back to the cache for the next load. The busy flags block overlapping loads and submits.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.user.UpdateUserInterestRequest
import com.fenvovel.mryq.api.user.UserApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.TagItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class HomeInterestPickerViewModel : ViewModel() {
  private val userApi = NetworkManager.create(UserApiService::class.java)
  private val httpClient = OkHttpClient()

  var tags by mutableStateOf<List<TagItem>>(emptyList())
    private set
  var selectedInterests by mutableStateOf<Set<String>>(emptySet())
    private set
  var isLoadingTags by mutableStateOf(false)
    private set
  var isSubmitting by mutableStateOf(false)
    private set

  val maxSelection = 5
  private val interestOssUrl = com.fenvovel.mryq.network.ApiEnvironment.currentOrigin().ifEmpty { "https://interest-static.example" } + "/兴趣.json"

  fun loadTags() {
    // A finished load always leaves tags non-empty, because the built-in list is the last resort,
    // so later calls do nothing.
    if (isLoadingTags || tags.isNotEmpty()) return
    viewModelScope.launch {
      isLoadingTags = true
      // 先用本地缓存显示
      val cached = parseInterestTags(AuthStorage.cachedHomeInterestTags)
      if (cached.isNotEmpty()) tags = cached
      // 再拉取 OSS 最新数据
      val fetched = fetchInterestTagsFromOss()
      // The download wins, then the cache, then the built-in list; offline with an empty cache
      // this yields the twelve defaults.
      tags = if (fetched.isNotEmpty()) fetched
             else if (cached.isNotEmpty()) cached
             else defaultInterestTags()
      isLoadingTags = false
    }
  }

  /** 返回 true 表示切换成功；返回 false 表示超出最大数量 */
  fun toggleInterest(name: String): Boolean {
    // Removing a name is allowed even at the limit, so a full selection can still be changed.
    if (selectedInterests.contains(name)) {
      selectedInterests = selectedInterests - name
      return true
    }
    // With five names chosen, a sixth is refused and the set stays unchanged.
    if (selectedInterests.size >= maxSelection) return false
    selectedInterests = selectedInterests + name
    return true
  }

  fun submit(onSuccess: () -> Unit, onError: (String) -> Unit) {
    // An empty selection or a submit already running is ignored without calling either callback.
    if (selectedInterests.isEmpty() || isSubmitting) return
    viewModelScope.launch {
      isSubmitting = true
      when (val result = safeApiCall {
        userApi.updateUserInterests(UpdateUserInterestRequest(selectedInterests.toList()))
      }) {
        is NetworkResult.Success -> onSuccess()
        is NetworkResult.Error -> onError(result.exception.message ?: "保存失败，请稍后重试")
      }
      // This is cleared only after the callback has run.
      isSubmitting = false
    }
  }

  private suspend fun fetchInterestTagsFromOss(): List<TagItem> = withContext(Dispatchers.IO) {
    runCatching {
      val request = Request.Builder().url(interestOssUrl).get().build()
      val body = httpClient.newCall(request).execute().use { response ->
        if (response.isSuccessful) response.body?.string().orEmpty() else ""
      }
      // A failed status or an empty body gives an empty list, which makes loadTags fall back.
      if (body.isBlank()) return@runCatching emptyList<TagItem>()
      // A successful body that parses to tags is stored so the next load can show it before fetching.
      val parsed = parseInterestTags(body)
      if (parsed.isNotEmpty()) AuthStorage.cachedHomeInterestTags = body
      parsed
    }.getOrNull().orEmpty()
  }

  private fun parseInterestTags(raw: String?): List<TagItem> {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return emptyList()
    return runCatching {
      val array = JSONArray(text)
      buildList {
        for (index in 0 until array.length()) {
          // Blank entries are skipped but the index still advances, so ["a","","b"] gives ids
          // oss_0 and oss_2.
          val name = array.optString(index).trim()
          if (name.isNotBlank()) {
            add(
              TagItem("interest", "", "", "oss_$index", 1, name, "", index, "active"),
            )
          }
        }
      }
    }.getOrDefault(emptyList())
  }

  /**
   * The ids run default_0 through default_11, in list order.
   */
  private fun defaultInterestTags(): List<TagItem> =
    listOf("广场舞", "合唱", "摄影", "象棋", "美食", "旅行", "健康养生", "公益活动", "手机学习", "看演出", "传承家风", "书法")
      .mapIndexed { index, name -> TagItem("interest", "", "", "default_$index", 1, name, "", index, "active") }
}
