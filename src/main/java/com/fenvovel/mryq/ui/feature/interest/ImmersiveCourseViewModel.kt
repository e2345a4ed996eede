/*
 * Holds the state behind an immersive interest-course screen as Compose state with private
 * setters: category tabs, the selected tab, the course list, the course being played and its
 * episode rows. At startup it fetches categories and courses. A category result or a tab change
 * reloads the list, the first course of each list triggers a detail load, and the detail or list
 * fields become numbered episodes. A shared request counter lets only the newest list load, and
 * the detail load it started, write state. Failed list loads fall back to a built-in course with
 * per-tab episodes, and like/collect calls report back through callbacks while separate methods
 * patch local counts.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.data.repository.ActivityRemoteRepository
import com.fenvovel.mryq.data.repository.InterestCourseRepository
import com.fenvovel.mryq.model.InterestCourseItem
import com.fenvovel.mryq.network.NetworkResult
import kotlinx.coroutines.launch

class ImmersiveCourseViewModel : ViewModel() {

    /**
     * Every network call below goes through one of these two: categories, course lists and details
     * through the first, like and collect actions through the second.
     */
    private val repository = InterestCourseRepository()
    private val actionRepository = ActivityRemoteRepository()

    // 兜底分类：太极/武术、广场舞、健步走、中医养生、象棋、书法
    private val fallbackCategories = listOf(
        CourseCategory("0", "太极/武术"),
        CourseCategory("1", "广场舞"),
        CourseCategory("2", "健步走"),
        CourseCategory("3", "中医养生"),
        CourseCategory("4", "象棋"),
        CourseCategory("5", "书法")
    )

     // 接口返回的课程分类列表（用于 Tab 显示）
    var apiCategories by mutableStateOf<List<CourseCategory>>(emptyList())
        private set
    /**
     * Always returns the built-in list, even after API categories load; getSelectedCategory and
     * selectTab use apiCategories whenever it is non-empty.
     */
    val courseCategories: List<CourseCategory>
        get() = fallbackCategories

    // 分类加载状态
    var isLoadingCategories by mutableStateOf(false)
        private set

    // 当前选中的 Tab 索引（默认 0）
       var selectedTabIndex by mutableStateOf(0)
           /**
            * The index refers to apiCategories when that list is non-empty, otherwise to the
            * fallback list; only selectTab and a successful category load change it.
            */
           private set

    // 当前播放的课程
      var currentCourse by mutableStateOf<InterestCourseItem?>(null)
          private set

    // 课程列表（接口返回）
      var courseList by mutableStateOf<List<InterestCourseItem>>(emptyList())
          private set

    // 课程详情（课时列表）- 从接口获取
     var episodes by mutableStateOf<List<EpisodeItem>>(emptyList())
         private set

    // 课时加载中状态
    var isLoadingEpisodes by mutableStateOf(false)
        private set

    // 最新一次课程列表请求的序号
    private var coursesRequestId = 0

    /**
     * Both loads start at once. If categories succeed they call loadCourses again, which bumps the
     * request counter, so a first course result that has not arrived yet is dropped.
     */
    init {
        loadCategories()   // 启动时自动加载课程分类
        loadCourses()      // 加载课程列表
    }

    // 获取当前选中的分类名称（优先使用 API 返回的分类名称）
    fun getSelectedCategory(): String {
        // Picks the active list and reads the selected index; an out-of-range index falls back to
        // the first API name, then to the first fallback name. Example: three API tabs with
        // selectedTabIndex 4 gives getOrNull null, so the first API category name is returned.
        return (apiCategories.takeIf { it.isNotEmpty() } ?: fallbackCategories)
            .getOrNull(selectedTabIndex)?.name ?: apiCategories.firstOrNull()?.name ?: fallbackCategories.firstOrNull()?.name.orEmpty()
    }

    // 切换 Tab
       fun selectTab(index: Int) {
           // Bounds are checked against the list the tabs are actually drawn from. Re-selecting
           // the current index is ignored, so it triggers no reload.
           val categories = apiCategories.takeIf { it.isNotEmpty() } ?: fallbackCategories
           if (index >= 0 && index < categories.size && selectedTabIndex != index) {
               selectedTabIndex = index
               // 切换 Tab 时重新加载课程
               loadCourses()
           }
       }

    /**
     * 加载课程分类
     */
    private fun loadCategories() {
        viewModelScope.launch {
            isLoadingCategories = true
            try {
                // On success the tabs switch to the API list, the index resets to 0, and courses
                // reload for the new first tab. Selection and courses are left as they were on
                // error or exception.
                when (val result = repository.getCourseCategories()) {
                     is NetworkResult.Success -> {
                        // 使用 API 返回的分类作为 Tab
                        apiCategories = result.data.list.map { category ->
                            CourseCategory(
                                id = category.id,
                                name = category.name
                            )
                        }

                        // 重置选中 Tab
                              selectedTabIndex = 0

                         // 重新加载课程列表
                          loadCourses()
                    }
                  is NetworkResult.Error -> {
                        // An empty list makes every tab lookup use the fallback categories again;
                        // selectedTabIndex is not reset here.
                        apiCategories = emptyList()
                    }
                 }
            } catch (e: Exception) {
                Log.e("ImmersiveCourseViewModel", "获取分类异常: ${e.message}")
                apiCategories = emptyList()
            } finally {
                isLoadingCategories = false
            }
        }
    }

    /**
    * 加载课程列表（根据当前选中的 Tab）
    */
    private fun loadCourses() {
        // The counter is bumped before launching, so any earlier list or detail request still in
        // flight sees a different value and discards its result.
        val requestId = ++coursesRequestId
        viewModelScope.launch {
            isLoadingEpisodes = true
            try {
                // The category is read inside the coroutine, so it reflects the tab selected when
                // the coroutine starts.
                val category = getSelectedCategory()
                 val result = repository.getInterestCourses(category, 1, 20)
                 // This check comes after the suspending call, so a slower, older response cannot
                 // overwrite state from a newer tab. Returning here still runs the finally block,
                 // which clears nothing for a stale request.
                 if (requestId != coursesRequestId) return@launch
                 when (result) {
                    is NetworkResult.Success -> {
                        val loaded = result.data.courses
                        courseList = loaded
                         if (loaded.isNotEmpty()) {
                            currentCourse = loaded.first()
                            // Only the first course gets a detail load. It inherits the current
                            // counter value, so it is cancelled in effect by the next list
                            // request.
                            loadCourseEpisodes(loaded.first().course_id)
                        } else {
                            currentCourse = null
                            episodes = emptyList()
                        }
                    }
                    is NetworkResult.Error -> {
                        // 失败时使用模拟数据
                        courseList = emptyList()
                        // The mock course is built with the current category and an empty chapter
                        // list, so buildEpisodesFromCourse yields this tab's built-in episodes.
                        val mockCourse = getMockCurrentCourse()
                        currentCourse = mockCourse
                        episodes = buildEpisodesFromCourse(mockCourse)
                    }
                 }
            } catch (e: Exception) {
                Log.e("ImmersiveCourseViewModel", "获取课程异常: ${e.message}")
                // Checked after logging so a failing stale request still leaves a trace but does
                // not replace newer state with mock data.
                if (requestId != coursesRequestId) return@launch
                // 异常时使用模拟数据
                courseList = emptyList()
                val mockCourse = getMockCurrentCourse()
                currentCourse = mockCourse
                episodes = buildEpisodesFromCourse(mockCourse)
            } finally {
                // This clears when the latest list request ends. The detail request launched from it runs
                // on its own and does not touch this flag.
                if (requestId == coursesRequestId) isLoadingEpisodes = false
            }
        }
    }

    // 点赞/取消点赞课程
       fun likeContent(action: String, contentId: String, onResult: (success: Boolean, message: String) -> Unit) {
           viewModelScope.launch {
               try {
                    val result = actionRepository.likeContent(action, "course", contentId)
                    when (result) {
                        is NetworkResult.Success -> {
                            // Any action other than "like" is reported as an unlike success; the
                            // action string is passed to the repository unchanged.
                            val successMessage = if (action == "like") "点赞成功" else "取消点赞成功"
                            onResult(true, successMessage)
                        }
                     is NetworkResult.Error -> {
                        val errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                         // Spaces are removed before matching so wording like "已 点赞" still counts.
                         // The original, unnormalized message is what the callback receives.
                         val normalized = errorMessage.replace(" ", "")
                        val isBenignError = when (action) {
                            "like" -> normalized.contains("已点赞") || normalized.contains("已经点赞")
                            "unlike" -> normalized.contains("未点赞") || normalized.contains("没有点赞") || normalized.contains("还没点赞")
                            else -> false
                        }

                        // An error saying the item is already in the requested state is reported
                        // as success, so the caller can treat a repeated like or unlike as done.
                        // Example: unlike answered with "还没点赞" gives onResult(true, "还没点赞").
                        onResult(isBenignError, errorMessage)
                    }
                }
           } catch (e: Exception) {
                // Thrown exceptions get the same classification as NetworkResult.Error, falling
                // back to the generic message when the exception has none.
                val errorMessage = e.message ?: "网络错误，请稍后重试"
                 val normalized = errorMessage.replace(" ", "")
                val isBenignError = when (action) {
                     "like" -> normalized.contains("已点赞") || normalized.contains("已经点赞")
                     "unlike" -> normalized.contains("未点赞") || normalized.contains("没有点赞") || normalized.contains("还没点赞")
                     else -> false
                }
                onResult(isBenignError, errorMessage)
            }
    }
    }

    // 收藏/取消收藏课程
     fun collectContent(action: String, contentId: String, onResult: (success: Boolean, message: String) -> Unit) {
           viewModelScope.launch {
               try {
                       val result = actionRepository.collectContent(action, "course", contentId)
                    when (result) {
                        is NetworkResult.Success -> {
                            // Any action other than "collect" is reported as an uncollect success.
                            val successMessage = if (action == "collect") "收藏成功" else "取消收藏成功"
                              onResult(true, successMessage)
                        }
                     is NetworkResult.Error -> {
                        val errorMessage = result.exception.message ?: "网络错误，请稍后重试"
                          val normalized = errorMessage.replace(" ", "")
                         // Same rule as for likes. For "uncollect", a message saying the favorite
                         // is already removed also counts as success.
                         val isBenignError = when (action) {
                                 "collect" -> normalized.contains("已收藏") || normalized.contains("已经收藏")
                                 "uncollect" -> normalized.contains("未收藏") || normalized.contains("没有收藏") || normalized.contains("已取消收藏")
                                 else -> false
                          }

                          onResult(isBenignError, errorMessage)
                    }
                }
           } catch (e: Exception) {
               // Mirrors the Error branch for thrown exceptions, including the space-stripped
               // matching and passing the original message on.
               val errorMessage = e.message ?: "网络错误，请稍后重试"
                  val normalized = errorMessage.replace(" ", "")
                  val isBenignError = when (action) {
                       "collect" -> normalized.contains("已收藏") || normalized.contains("已经收藏")
                       "uncollect" -> normalized.contains("未收藏") || normalized.contains("没有收藏") || normalized.contains("已取消收藏")
                       else -> false
                  }
                  onResult(isBenignError, errorMessage)
            }
    }
    }

      // 本地更新课程点赞状态
      fun updateCourseLikeState(courseId: String, liked: Boolean, likeCount: Int) {
          // Blank ids are ignored, so a course without an id never matches the mock or empty
          // entries.
          if (courseId.isBlank()) return

          if (currentCourse?.course_id == courseId) {
              // Reassigning a copy, instead of changing the item in place, is what makes the
              // Compose state notice the change. episodes is not rebuilt because it holds no like
              // data.
              currentCourse = currentCourse?.copy(is_liked = liked, like_count = likeCount)
          }

          // Updates every entry with this id, so duplicates in the list stay consistent with
          // currentCourse.
          courseList = courseList.map { course ->
              if (course.course_id == courseId) {
                  course.copy(is_liked = liked, like_count = likeCount)
              } else {
                  course
              }
          }
      }

       // 本地更新课程收藏状态
      fun updateCourseCollectState(courseId: String, collected: Boolean, collectCount: Int) {
          // Same pattern as the like update: skip blank ids, then replace currentCourse and every
          // matching list entry with copies.
          if (courseId.isBlank()) return

          if (currentCourse?.course_id == courseId) {
              currentCourse = currentCourse?.copy(is_favorited = collected, collect_count = collectCount)
          }

          courseList = courseList.map { course ->
              if (course.course_id == courseId) {
                  course.copy(is_favorited = collected, collect_count = collectCount)
              } else {
                  course
              }
          }
      }

    /**
    * 加载课程课时列表（获取课程详情）
    */
    private fun loadCourseEpisodes(courseId: String) {
        // Clearing right away keeps rows from the previous course from lingering when the new
        // course has no id.
        if (courseId.isBlank()) {
            episodes = emptyList()
            return
        }

        // Takes the current counter value without incrementing, so this detail load belongs to the
        // list request that started it and is dropped once a newer list request begins.
        val requestId = coursesRequestId
        viewModelScope.launch {
            try {
                 val result = repository.getInterestCourseDetail(courseId)
                 // A stale detail result must not replace currentCourse, which by now belongs to
                 // another tab's list.
                 if (requestId != coursesRequestId) return@launch
                 when (result) {
                    is NetworkResult.Success -> {
                        val detail = result.data
                        // A non-null detail replaces the list item wholesale, including its like
                        // and collect fields, and its chapters drive the episode rows.
                        if (detail != null) {
                              // 以详情接口为准
                              currentCourse = detail
                              episodes = buildEpisodesFromCourse(detail)
                         } else {
                            // With no detail body, the rows are built from the list item already
                            // set as currentCourse.
                            episodes = buildEpisodesFromCourse(currentCourse)
                        }
                    }
                    is NetworkResult.Error -> {
                              // 详情失败不影响列表，至少使用列表返回的字段生成课时
                              episodes = buildEpisodesFromCourse(currentCourse)
                    }
                }
            } catch (e: Exception) {
                Log.e("ImmersiveCourseViewModel", "获取课程详情异常: ${e.message}")
                // On exception the list item's fields still yield at least one episode row, unless
                // a newer list request has taken over.
                if (requestId != coursesRequestId) return@launch
                episodes = buildEpisodesFromCourse(currentCourse)
            }
        }
    }

    /**
      * 根据课程数据生成课时列表
      *
       * 规则：
       * - chapters 为课时列表：title / duration / cover_image
       * - 标题序号不在 title 中，需要前端拼接（全局按顺序：01. 02. 03...）
       * - 若 chapters 为空：模拟课程（course_id 为 "0"）使用当前 Tab 的模拟课时，否则仅返回一节（标题/时长/封面来自课程本身）
       */
      private fun buildEpisodesFromCourse(course: InterestCourseItem?): List<EpisodeItem> {
           // A null course gives no rows; loadCourseEpisodes can pass a null currentCourse here.
           if (course == null) return emptyList()

           val chapters = course.chapters.orEmpty()

           if (chapters.isNotEmpty()) {
               return chapters.mapIndexed { index, chapter ->
                   val serial = "%02d".format(index + 1)
                   val rawTitle = chapter.title.trim()
                   val baseTitle = if (rawTitle.isNotBlank()) rawTitle else "课时${index + 1}"
                   // Titles already numbered with this exact serial are kept as they are. Example:
                   // "03. 入门" at index 2 stays; "入门" becomes "03. 入门"; a blank title becomes "03.
                   // 课时3".
                   val alreadyNumbered = baseTitle.startsWith("$serial.") || baseTitle.startsWith("$serial ")
                   val displayTitle = if (alreadyNumbered) {
                       baseTitle
                   } else {
                       "$serial. $baseTitle"
                   }

                   // Duration is chosen from the chapter's own value, then the course's, then a
                   // dash, with blank strings skipped at each step.
                   val duration = chapter.duration?.trim()?.takeIf { it.isNotBlank() }
                        ?: course.duration?.trim()?.takeIf { it.isNotBlank() }
                        ?: "—"

                   // A chapter cover is used only if non-blank. course.cover_image is then taken
                   // without a blank check, and course.cover is consulted only when cover_image is
                   // null.
                   val cover = chapter.cover_image?.takeIf { it.isNotBlank() }
                        ?: course.cover_image
                        ?: course.cover

                   EpisodeItem(
                       title = displayTitle,
                       duration = duration,
                       coverUrl = cover
                    )
               }
           }

           // chapters 为空：模拟课程使用 Tab 模拟课时，否则只展示一节
           if (course.course_id == "0") {
               // Only the mock course id "0" reaches the built-in lists, which follow
               // selectedTabIndex.
               return getMockEpisodesForTab()
           }
           // A real course without chapters shows one row built from its own duration, title and
           // cover, always numbered "01.".
           val duration = course.duration?.trim()?.takeIf { it.isNotBlank() } ?: "—"
           val trialTitle = course.title.takeIf { it.isNotBlank() } ?: "课程"
           val displayTitle = "01. ${trialTitle}"
           val cover = course.cover_image?.takeIf { it.isNotBlank() }
               ?: course.cover
           return listOf(
               EpisodeItem(
                   title = displayTitle,
                   duration = duration,
                   coverUrl = cover
               )
           )
      }

      // 获取分类的模拟课程数据（每个 Tab 3 节）
      private fun getMockEpisodesForTab(): List<EpisodeItem> {
          // Indexes match the fallback category order. When API tabs are active, the same index
          // picks these lists whatever API category sits at that position, and indexes beyond 5
          // give no rows.
          return when (selectedTabIndex) {
              0 -> listOf( // 太极/武术
                  EpisodeItem("01. 太极拳基础入门", "15分钟", null),
                  EpisodeItem("02. 太极剑基本功法", "20分钟", null),
                  EpisodeItem("03. 陈式太极拳24式", "25分钟", null)
              )
              1 -> listOf( // 广场舞
                  EpisodeItem("01. 广场舞基础步法", "10分钟", null),
                  EpisodeItem("02. 广场舞手势教学", "12分钟", null),
                  EpisodeItem("03. 热门舞曲串烧", "15分钟", null)
              )
              2 -> listOf( // 健步走
                  EpisodeItem("01. 健步走正确姿势", "08分钟", null),
                  EpisodeItem("02. 健步走热身动作", "10分钟", null),
                  EpisodeItem("03. 户外健步走路线", "12分钟", null)
              )
              3 -> listOf( // 中医养生
                  EpisodeItem("01. 享瘦饮食，让人生不焦不躁不疲惫", "08分钟20秒", null),
                  EpisodeItem("02. 油盐糖酒这么吃，促进代谢平衡", "08分钟20秒", null),
                  EpisodeItem("03. 吃练节奏稳，越吃越有型，打造健康", "08分钟20秒", null)
              )
              4 -> listOf( // 象棋
                  EpisodeItem("01. 象棋入门基础", "15分钟", null),
                  EpisodeItem("02. 象棋残局解析", "20分钟", null),
                  EpisodeItem("03. 象棋开局技巧", "18分钟", null)
              )
              5 -> listOf( // 书法
                  EpisodeItem("01. 书法基础知识", "12分钟", null),
                  EpisodeItem("02. 楷书入门教学", "15分钟", null),
                  EpisodeItem("03. 行书技法演示", "18分钟", null)
              )
              else -> emptyList()
          }
      }

      /**
       * Each call reads getSelectedCategory, so the mock course carries the tab selected when the
       * failure is handled. Arguments are positional, so their order must match
       * InterestCourseItem's constructor.
       */
      private fun getMockCurrentCourse(): InterestCourseItem {
          return InterestCourseItem(
             getSelectedCategory(),
             "0",
             "",
             "",
             "吃苗条，吃年轻，吃健康",
             "",
             0.0,
             "",
             "",
             0.0,
             "张明华",
             "",
             0,
             "食疗养生班",
             "",
             "",
             "宁静致远",
             false,
             false,
             false,
             emptyList()
            )
    }}
