/*
 * Turns feed item data from the content API into consistent author fields, content types and
 * navigation routes, and renders each item as a Compose feed card or list row. Extension functions
 * on FeedItemData read the raw type string, which is usually lowercased and trimmed, and look
 * through several possible author fields. FeedItem calls these functions during each composition
 * to choose its layout, its click targets and its corner tag. normalizeFeedAuthor copies the
 * merged author into both the nested user and the flat fields, so each reader finds the same
 * author whichever field the server filled. All navigation goes out through the onClick route
 * string, while image previews stay inside each item's own preview state.
 */
package com.fenvovel.mryq.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.FeedItemData
import com.fenvovel.mryq.api.content.FeedUser
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.routes.CommonRoutes
import com.fenvovel.mryq.utils.CompressImage

/**
 * One shape instance shared by the card-mode Surface; list mode uses a zero-radius shape instead.
 */
private val FeedCardShape = RoundedCornerShape(12.dp)

/**
 * A blank id counts as missing, so the route builders below return null rather than build a route
 * with an empty id; an id with other characters keeps its surrounding spaces.
 */
fun FeedItemData.contentIdOrNull(): String? {
    return id?.takeIf { it.isNotBlank() }
}

/**
 * Accepts both spellings, with and without the underscore, after lowercasing and trimming; a null
 * type gives false.
 */
fun FeedItemData.isSpringFestivalFeed(): Boolean {
    val t = type?.lowercase()?.trim()
    return t == "spring_festival" || t == "springfestival"
}

/** 交互接口使用的 `content_type` */
fun FeedItemData.feedInteractionContentType(): String =
    when (type?.lowercase()?.trim()) {
        "moment", "topic", "dynamic" -> "topic"
        "activity" -> "activity"
        "course" -> "course"
        "spring_festival", "springfestival" -> "sf_program"
        else -> "topic"
    }

/**
 * True only when feedInteractionContentType gives sf_program or course, which means spring
 * festival in either spelling, or course; moment, topic, activity, unknown and null types all map
 * to topic or activity.
 */
fun FeedItemData.usesPathStyleComments(): Boolean {
    return feedInteractionContentType() in setOf("sf_program", "course")
}

/**
 * Differs from feedInteractionContentType in two cases: spring festival keeps the value
 * spring_festival, and an unrecognised type is passed through as received instead of becoming
 * topic. A null or blank type gives null. Example: type 'Poll' returns 'Poll' here, where the
 * interaction type would be 'topic'.
 */
fun FeedItemData.contentTypeForApi(): String? {
    return when (type?.lowercase()?.trim()) {
        "topic", "moment", "dynamic" -> "topic"
        "activity" -> "activity"
        "course" -> "course"
        "spring_festival", "springfestival" -> "spring_festival"
        else -> type?.takeIf { it.isNotBlank() }
    }
}

/**
 * Moment and dynamic count as the same kind; FeedItem uses this to skip whole-card detail
 * navigation and to decide whether the follow button appears.
 */
fun FeedItemData.isMomentFeed(): Boolean {
    val t = type?.lowercase()?.trim()
    return t == "moment" || t == "dynamic"
}

/**
 * Checks the nested user, then the nested author, then the flat user_id and author_id, and returns
 * the first value that is non-blank after trimming, already trimmed. Example: user.user_id '  ',
 * author.user_id null, user_id ' 42 ' gives '42'.
 */
fun FeedItemData.authorUserIdOrNull(): String? =
    listOf(user?.user_id, author?.user_id, user_id, author_id)
        .firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotBlank) }

/**
 * Uses the same order as the id lookup, with author_name and nickname as the flat fallbacks;
 * values are not trimmed, and when all of them are null or blank the result is an empty string.
 */
fun FeedItemData.feedAuthorNickname(): String =
    listOf(user?.nickname, author?.nickname, author_name, nickname)
        .firstOrNull { !it.isNullOrBlank() }
        .orEmpty()

/**
 * Returns the first non-blank avatar from user, author, author_avatar and avatar, or null when
 * none is set.
 */
fun FeedItemData.feedAuthorAvatar(): String? =
    listOf(user?.avatar, author?.avatar, author_avatar, avatar)
        .firstOrNull { !it.isNullOrBlank() }

/** 合并 `user` / `author` / 平级 `author_*` / `nickname`，并补当前登录用户头像。 */
fun FeedItemData.normalizeFeedAuthor(): FeedItemData {
    // The nested user wins if any one of its nickname, avatar or user_id is non-blank; otherwise
    // the nested author is used, and user only when author is null. Example: a user with all three
    // blank and an author with nickname 'A' selects author.
    val mergedUser = when {
        !user?.nickname.isNullOrBlank() -> user
        !user?.avatar.isNullOrBlank() -> user
        !user?.user_id.isNullOrBlank() -> user
        else -> author ?: user
    }
    // Each identity field falls back from the chosen object to the flat fields; when user was
    // chosen, author's id, nickname and avatar are not consulted here.
    val mergedUserId = mergedUser?.user_id?.takeIf { it.isNotBlank() }
        ?: user_id?.takeIf { it.isNotBlank() }
        ?: author_id?.takeIf { it.isNotBlank() }
    val mergedNickname = mergedUser?.nickname?.takeIf { it.isNotBlank() }
        ?: author_name?.takeIf { it.isNotBlank() }
        ?: nickname?.takeIf { it.isNotBlank() }
    val mergedAvatar = mergedUser?.avatar?.takeIf { it.isNotBlank() }
        ?: author_avatar?.takeIf { it.isNotBlank() }
        ?: avatar?.takeIf { it.isNotBlank() }
    // Profile extras fall back to the author object even when user was chosen, so extras missing
    // on user can still come from author.
    val resolvedCommunity = mergedUser?.community ?: author?.community
    val resolvedMatchScore = mergedUser?.match_score ?: author?.match_score
    val resolvedBadges = mergedUser?.badges ?: author?.badges
    // Following state and distance get a third fallback to the item's own flat fields.
    val resolvedFollowing = mergedUser?.is_following ?: author?.is_following ?: is_following
    val resolvedDistance = mergedUser?.distance ?: author?.distance ?: distance

    val mergedFeedUser = FeedUser(
        user_id = mergedUserId,
        nickname = mergedNickname,
        avatar = mergedAvatar,
        community = resolvedCommunity,
        match_score = resolvedMatchScore,
        badges = resolvedBadges,
        is_following = resolvedFollowing,
        distance = resolvedDistance,
    )
    // When no id, nickname or avatar can be found, the item is returned unchanged: no copy is made
    // and the local self-profile fill does not run.
    if (
        mergedFeedUser.user_id.isNullOrBlank() &&
        mergedFeedUser.nickname.isNullOrBlank() &&
        mergedFeedUser.avatar.isNullOrBlank()
    ) {
        return this
    }
    // Writes the merged values into both user and the flat author fields, so any of them gives the
    // same author; a null merged value keeps the old flat value. The self-profile step runs after
    // the merge so that it sees the merged id.
    return copy(
        user = mergedFeedUser,
        author_id = mergedFeedUser.user_id ?: author_id,
        author_name = mergedFeedUser.nickname ?: author_name,
        author_avatar = mergedFeedUser.avatar ?: author_avatar,
        nickname = mergedFeedUser.nickname ?: nickname,
        avatar = mergedFeedUser.avatar ?: avatar,
        user_id = mergedFeedUser.user_id ?: user_id,
    ).withLocalSelfAuthorProfile()
}

/**
 * Fills a missing avatar from the locally stored login data, and does so only for items whose
 * author is the signed-in user.
 */
private fun FeedItemData.withLocalSelfAuthorProfile(): FeedItemData {
    // An avatar from any of the four sources wins, so local data never replaces a value the item
    // already carries.
    if (!feedAuthorAvatar().isNullOrBlank()) return this
    val selfId = AuthStorage.userId?.trim().orEmpty()
    val authorId = authorUserIdOrNull()?.trim().orEmpty()
    // Both ids are trimmed and must be non-blank and equal; a signed-out state or an item without
    // an author id leaves the item untouched.
    if (selfId.isBlank() || authorId.isBlank() || selfId != authorId) return this
    // Without a stored avatar there is nothing to add, so the item is returned unchanged even when
    // a local nickname exists.
    val localAvatar = AuthStorage.avatar?.trim()?.takeIf { it.isNotBlank() } ?: return this
    val localNickname = AuthStorage.nickname?.trim()?.takeIf { it.isNotBlank() }
    // Starts from the existing user, or from a new one that holds only the author id; a nickname
    // already on user is kept, otherwise the local nickname is used, and it may be null.
    val mergedFeedUser = (user ?: FeedUser(user_id = authorId)).copy(
        nickname = user?.nickname?.takeIf { it.isNotBlank() } ?: localNickname,
        avatar = localAvatar,
    )
    // author_avatar is always replaced by the local avatar here, while the other flat fields are
    // replaced only when they are blank.
    return copy(
        user = mergedFeedUser,
        author_avatar = localAvatar,
        author_name = author_name?.takeIf { it.isNotBlank() } ?: localNickname,
        nickname = nickname?.takeIf { it.isNotBlank() } ?: localNickname,
        avatar = avatar?.takeIf { it.isNotBlank() } ?: localAvatar,
    )
}

/**
 * Applies the per-item merge to every element; the list keeps its order and size.
 */
fun List<FeedItemData>.normalizeFeedAuthors(): List<FeedItemData> = map { it.normalizeFeedAuthor() }

/**
 * Builds the in-app detail route by type: topic goes to topic detail, moment and dynamic to a
 * topic post in moment mode, activity and spring festival to their own detail pages. Course,
 * unknown types and items without an id get null.
 */
fun FeedItemData.feedMediaDetailRoute(): String? {
    val id = contentIdOrNull() ?: return null
    return when (type?.lowercase()?.trim()) {
        "topic" -> Routes.topicDetail(id)
        "moment", "dynamic" -> Routes.topicPost(id, "moment")
        "activity" -> Routes.activityDetail(id)
        "spring_festival", "springfestival" -> Routes.communitySpringGalaDetail(id)
        else -> null
    }
}

/** 有 `video_url` 时返回应用内视频播放路由。 */
fun FeedItemData.feedVideoRoute(): String? {
    // Needs both an id and a non-blank video_url, and passes the URL on trimmed.
    val id = contentIdOrNull() ?: return null
    val videoUrl = video_url?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // Unlike the detail route, this also accepts the program and sf_program types, and every
    // spring festival or program type is tagged sf_program; course and unknown types return null.
    return when (type?.lowercase()?.trim()) {
        "topic", "moment", "dynamic" -> CommonRoutes.video(videoUrl, "topic", id)
        "activity" -> CommonRoutes.video(videoUrl, "activity", id)
        "spring_festival", "springfestival", "program", "sf_program" ->
            CommonRoutes.video(videoUrl, "sf_program", id)
        else -> null
    }
}

/**
 * Returns null for any item with a non-blank video_url, even when the type has a detail route.
 */
fun feedDetailRoute(data: FeedItemData): String? {
    return if (data.video_url.isNullOrBlank()) data.feedMediaDetailRoute() else null
}

/**
 * A non-blank tab label overrides the type and gives 发布 followed by the label. The type is
 * lowercased but not trimmed, so only the underscore spelling of spring festival matches, and any
 * unknown type gets the dynamic label.
 */
internal fun feedTypeLabel(type: String, tabLabel: String?): String {
    if (!tabLabel.isNullOrBlank()) return "发布${tabLabel}"
    return when (type.lowercase()) {
        "activity" -> "发布活动"
        "course" -> "发布课程"
        "topic" -> "发布话题"
        "spring_festival" -> "社区春晚"
        "moment" -> "发布动态"
        else -> "发布动态"
    }
}

/**
 * Lowercases without trimming, like feedTypeLabel, so unknown types share the activity orange.
 */
internal fun feedTypeTagColor(type: String): Color = when (type.lowercase()) {
    "topic" -> Color(0xFF5C6BC0)
    "activity" -> Color(0xFFFF9800)
    "course" -> Color(0xFF26A69A)
    "spring_festival" -> Color(0xFFEB4B76)
    else -> Color(0xFFFF9800)
}

/** 动态列表角标资源：dt/ht/hd/cw/jm */
@DrawableRes
fun feedCornerTagResId(type: String?): Int {
    // Both spring festival spellings share one drawable and the three program spellings share
    // another; any other type, null included, gets kj_dt.
    val t = type?.lowercase()?.trim()
    return when (t) {
        "topic" -> R.drawable.kj_ht
        "activity", "course" -> R.drawable.kj_hd
        "spring_festival", "springfestival" -> R.drawable.cw_bg1
        "program", "sf_program", "spring_festival_program" -> R.drawable.jm_bg
        else -> R.drawable.kj_dt
    }
}

/** 春晚、节目类角标使用较宽尺寸 */
private fun feedCornerTagUsesWideBanner(type: String?): Boolean {
    // Lists the same types as the spring festival and program branches of feedCornerTagResId,
    // because it decides both the tag size and the text padding kept free for the tag.
    val t = type?.lowercase()?.trim()
    return t == "spring_festival" || t == "springfestival" ||
        t == "program" || t == "sf_program" || t == "spring_festival_program"
}

/**
 * Keeps room at the end of the text column for the corner tag: 108 dp beside the 96 dp wide tag
 * leaves a 12 dp gap, and 96 dp beside the 92 dp normal tag leaves 4 dp.
 */
fun feedCornerTagContentEndPadding(type: String?): Dp =
    if (feedCornerTagUsesWideBanner(type)) 108.dp else 96.dp

/**
 * Shows text cut to maxLines with a toggle label below it; the toggle appears only after a layout
 * pass finds overflow, and it stays visible while the text is expanded.
 */
@Composable
fun ExpandableFeedText(
    text: String,
    contentKey: String,
    maxLines: Int = 3,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
    color: Color = Color(0xFF666666),
    lineHeight: TextUnit = 20.sp,
    expandLabel: String = "查看更多",
    collapseLabel: String = "收起",
    expandable: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // Expanded state survives recreation and resets when contentKey changes, so a reused slot that
    // shows another item starts collapsed.
    var expanded by rememberSaveable(contentKey) { mutableStateOf(false) }
    // Overflow is measured and not saved: each layout pass recomputes it, and it resets when the
    // key changes.
    var overflow by remember(contentKey) { mutableStateOf(false) }

    Text(
        text = text,
        modifier = modifier,
        maxLines = if (expanded) Int.MAX_VALUE else maxLines,
        overflow = TextOverflow.Ellipsis,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        onTextLayout = if (expandable) {
            { result -> overflow = result.hasVisualOverflow }
        } else {
            // With expandable false no layout callback is set, so overflow stays false and the
            // toggle never appears.
            null
        },
    )

    // expanded is part of the condition because the text stops overflowing once maxLines is
    // lifted, and the layout callback then sets overflow to false; without it the collapse label
    // would vanish right after expanding.
    if (overflow || expanded) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (expanded) collapseLabel else expandLabel,
            modifier = Modifier.clickable { expanded = !expanded },
            color = Color(0xFF999999),
            fontSize = 13.sp,
        )
    }
}

/**
 * Draws the corner drawable at a fixed size, 96 by 34 dp for wide types and 92 by 30 dp for the
 * rest, and FillBounds stretches it to fill that box.
 */
@Composable
fun FeedCornerTypeTag(type: String, modifier: Modifier = Modifier) {
    val tagWidth = if (feedCornerTagUsesWideBanner(type)) 96.dp else 92.dp
    val tagHeight = if (feedCornerTagUsesWideBanner(type)) 34.dp else 30.dp
    Image(
        painter = painterResource(id = feedCornerTagResId(type)),
        contentDescription = null,
        modifier = modifier
            .width(tagWidth)
            .height(tagHeight),
        contentScale = ContentScale.FillBounds,
    )
}

/**
 * @param key      本地详情 key
 * @param interactive 为 false 时关闭内容内的交互
 * @param card     true 时外层圆角 12dp 卡片样式；false 时为全宽条目
 */
@Composable
fun FeedItem(
    data: FeedItemData,
    onClick: (String) -> Unit = {},
    key: String? = null,
    interactive: Boolean = true,
    card: Boolean = false,
    actions: FeedItemActions = FeedItemActions(),
) {
    val user = data.user
    val feedUserId = data.authorUserIdOrNull()
    // The space route exists only when an author id was found; without one the author row gets no
    // click handler.
    val space = feedUserId?.let { Routes.space(it) }
    // A nickname that is still blank after all fallbacks shows as 用户.
    val nickname = data.feedAuthorNickname().ifBlank { "用户" }
    val avatar = data.feedAuthorAvatar()
    // 点击作者区域进入个人空间，无点击反馈
    val authorModifier = if (space != null) {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
        ) { onClick(space) }
    } else {
        Modifier
    }
    // A non-blank created_at takes the place of the type tag under the nickname, in card mode
    // only.
    val followedAt = data.created_at.orEmpty()
    val title = data.title.orEmpty()
    val content = data.content.orEmpty()
    val type = data.type.orEmpty()
    // hasVideo checks only the raw field, while feedVideoRoute also needs an id and a known type,
    // so hasVideo can be true while videoRoute is null.
    val hasVideo = !data.video_url.isNullOrBlank()
    val detailRoute = data.feedMediaDetailRoute()
    val videoRoute = data.feedVideoRoute()
    // Whole-card navigation applies only to items without a video that are not moments. Example:
    // tapping a topic card with images opens topic detail; tapping a moment card does nothing, and
    // a video card is also not clickable.
    val openDetail =
        if (!hasVideo && !data.isMomentFeed()) {
            detailRoute
        } else {
            null
        }
    // Each item owns its preview state, and the overlay at the end of the outer Box draws it above
    // the card.
    val previewState = rememberFeedImagePreviewState()
    // Blank image URLs are dropped before any layout choice is made.
    val images = data.images.orEmpty().filter { it.isNotBlank() }
    // cover is null whenever any image exists, so FeedMediaSection falls back to it only for items
    // without images.
    val cover = resolveFeedCover(data)

    Box(modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .let { base ->
                    if (card) {
                        // The margin is applied before clickable, so the 12 dp side margin and the
                        // 6 dp top and bottom margin lie outside the tap area.
                        base.padding(horizontal = 12.dp, vertical = 6.dp)
                    } else {
                        base
                    }
                }
                .let { base ->
                    if (openDetail != null) {
                        base.clickable { onClick(openDetail) }
                    } else {
                        base
                    }
                },
            shape = if (card) FeedCardShape else RoundedCornerShape(0.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = if (card) 1.dp else 0.dp,
        ) {
            if (card) {
                Column {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // The end padding keeps text clear of the corner tag, which is drawn at
                        // the top end of the same Box.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = 16.dp,
                                    top = 14.dp,
                                    bottom = 14.dp,
                                    end = feedCornerTagContentEndPadding(type),
                                ),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f) gives the author area the remaining width, so the
                                // follow button keeps its natural size at the end of the row.
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .then(authorModifier),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The same drawable serves as placeholder while loading and as
                                    // the image on failure.
                                    AsyncImage(
                                        model = avatar,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(40.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop,
                                        error = painterResource(R.drawable.error_pic),
                                        placeholder = painterResource(R.drawable.error_pic),
                                    )

                                    Spacer(Modifier.width(10.dp))

                                    Column(
                                        verticalArrangement = Arrangement.Center,
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Text(
                                            text = nickname,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            color = Color(0xFF13224A),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // When created_at is blank, the type label and its color
                                        // appear instead, without any tab label override.
                                        if (followedAt.isNotBlank()) {
                                            Text(
                                                text = followedAt,
                                                fontSize = 12.sp,
                                                color = Color(0xFF5842AE),
                                            )
                                        } else {
                                            val label = feedTypeLabel(type, null)
                                            val tagColor = feedTypeTagColor(type)
                                            FeedTypeTag(text = label, color = tagColor)
                                        }
                                    }
                                }

                                // Follow controls appear only for moments that have an author id
                                // and a follow callback; initiallyFollowed is true when either the
                                // flat or the nested is_following flag is true.
                                if (data.isMomentFeed() && data.authorUserIdOrNull() != null && actions.onFollow != null) {
                                    Spacer(Modifier.width(8.dp))
                                    FeedFollowButtonCompact(
                                        authorUserId = data.authorUserIdOrNull(),
                                        initiallyFollowed = data.is_following == true || user?.is_following == true,
                                        onFollow = actions.onFollow,
                                        onUnfollow = actions.onUnfollow,
                                    )
                                }
                            }

                            // Title and body each keep their own expand state. Without a key, the
                            // default keys differ by the _body suffix: type topic with id 7 gives
                            // topic_7 and topic_7_body.
                            if (title.isNotBlank()) {
                                Spacer(Modifier.height(10.dp))
                                ExpandableFeedText(
                                    text = title,
                                    contentKey = key ?: "${type}_${data.id.orEmpty()}",
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = Color(0xFF13224A),
                                    lineHeight = 22.sp,
                                    maxLines = 2,
                                    expandable = interactive,
                                )
                            }

                            // The body is skipped when it equals the title, so the same text is
                            // not shown twice.
                            if (content.isNotBlank() && content != title) {
                                Spacer(Modifier.height(8.dp))
                                ExpandableFeedText(
                                    text = content,
                                    contentKey = key ?: "${type}_${data.id.orEmpty()}_body",
                                    fontSize = 14.sp,
                                    expandable = interactive,
                                )
                            }
                        }
                        // Drawn after the text column, so it sits on top at the top-right corner.
                        FeedCornerTypeTag(
                            type = type,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 4.dp, end = 0.dp),
                        )
                    }

                    // onPlay is set only for interactive items with a video route, and
                    // onImageClick only for interactive items without a video.
                    FeedMediaSection(
                        images = images,
                        cover = cover,
                        isVideo = hasVideo,
                        onClick = openDetail?.let { route -> { onClick(route) } },
                        onPlay = if (interactive && videoRoute != null) {
                            { onClick(videoRoute) }
                        } else {
                            null
                        },
                        onImageClick = if (interactive && !hasVideo) {
                            { index, urls ->
                                val route = data.feedMediaDetailRoute()
                                // An image tap opens the detail route whenever the type has one,
                                // even for moments whose card tap does nothing; only course,
                                // unknown types or items without an id open the local preview at
                                // the tapped index.
                                if (route != null) {
                                    onClick(route)
                                } else {
                                    previewState.open(urls, index)
                                }
                            }
                        } else {
                            null
                        },
                    )
                    FeedItemBottomBar(
                        data = data,
                        actions = actions,
                        card = true,
                        interactive = interactive,
                        onClick = onClick,
                    )
                }
            } else {
                // List mode: a full-width row with tighter 12 and 10 dp padding, a 36 dp avatar
                // and nothing under the nickname.
                Column(modifier = Modifier.fillMaxWidth()) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = 12.dp,
                                    top = 10.dp,
                                    bottom = 10.dp,
                                    end = feedCornerTagContentEndPadding(type),
                                ),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .then(authorModifier),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    AsyncImage(
                                        model = avatar,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(36.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop,
                                        error = painterResource(R.drawable.error_pic),
                                        placeholder = painterResource(R.drawable.error_pic),
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        text = nickname,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        color = Color(0xFF13224A),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // Same follow rule as in the card layout.
                                if (data.isMomentFeed() && data.authorUserIdOrNull() != null && actions.onFollow != null) {
                                    Spacer(Modifier.width(6.dp))
                                    FeedFollowButtonCompact(
                                        authorUserId = data.authorUserIdOrNull(),
                                        initiallyFollowed = data.is_following == true || user?.is_following == true,
                                        onFollow = actions.onFollow,
                                        onUnfollow = actions.onUnfollow,
                                    )
                                }
                            }
                            if (title.isNotBlank()) {
                                Spacer(Modifier.height(6.dp))
                                ExpandableFeedText(
                                    text = title,
                                    contentKey = key ?: "${type}_${data.id.orEmpty()}",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = Color(0xFF13224A),
                                    lineHeight = 18.sp,
                                    maxLines = 2,
                                    expandable = interactive,
                                )
                            }
                            if (content.isNotBlank() && content != title) {
                                Spacer(Modifier.height(6.dp))
                                ExpandableFeedText(
                                    text = content,
                                    contentKey = key ?: "${type}_${data.id.orEmpty()}_body",
                                    fontSize = 12.sp,
                                    expandable = interactive,
                                )
                            }
                        }
                        FeedCornerTypeTag(
                            type = type,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 4.dp, end = 0.dp),
                        )
                    }
                    FeedMediaSection(
                        images = images,
                        cover = cover,
                        isVideo = hasVideo,
                        onImageClick = if (interactive && !hasVideo) {
                            { index, urls ->
                                val route = data.feedMediaDetailRoute()
                                if (route != null) {
                                    onClick(route)
                                } else {
                                    previewState.open(urls, index)
                                }
                            }
                        } else {
                            null
                        },
                    )
                    FeedItemBottomBar(
                        data = data,
                        actions = actions,
                        card = false,
                        interactive = interactive,
                        onClick = onClick,
                    )
                }
            }
        }
        // Placed in the outer Box rather than inside the Surface, so the card's shape does not
        // clip the preview.
        FeedImagePreviewOverlay(previewState)
    }
}

/**
 * Pill-shaped label, 26 dp high with a 12 dp corner radius, showing white 11 sp text on the given
 * color.
 */
@Composable
internal fun FeedTypeTag(text: String, color: Color) {
    Box(
        modifier = Modifier
            .height(26.dp)
            .background(color, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = 11.sp)
    }
}

/**
 * Chooses between a single cover and a grid of images; every tap callback gets picList, the images
 * as passed or, when there are none, just the cover.
 */
@Composable
fun FeedMediaSection(
    images: List<String>,
    cover: String?,
    isVideo: Boolean,
    onClick: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
    /** 点击图片回调；视频封面不使用。 */
    onImageClick: ((Int, List<String>) -> Unit)? = null,
) {
    val picList = if (images.isEmpty()) listOfNotNull(cover) else images
    val displayList = images.filter { it.isNotBlank() }
    when {
        // No images but a cover gives one cover image, for example a video item whose cover comes
        // from feedCoverUrl, and a tap opens it as a one-element list at index 0.
        displayList.isEmpty() && cover != null -> FeedCoverImage(
            cover = cover,
            isVideo = isVideo,
            onClick = onClick,
            onPlay = onPlay,
            onImageClick = onImageClick?.let { open -> { open(0, picList) } },
        )
        // Exactly one image is shown as a full-width cover rather than a one-cell grid; two or
        // more go to the grid, which forwards the tapped index together with picList.
        displayList.size == 1 -> FeedCoverImage(
            cover = displayList.first(),
            isVideo = isVideo,
            onClick = onClick,
            onPlay = onPlay,
            onImageClick = onImageClick?.let { open -> { open(0, picList) } },
        )
        else -> FeedMomentImageGrid(
            urls = displayList,
            onImageClick = onImageClick?.let { open ->
                { index, _ -> open(index, picList) }
            },
        )
    }
}

/**
 * Shows one cropped image 180 dp high with 10 dp rounded corners, plus a play button for videos.
 */
@Composable
internal fun FeedCoverImage(
    cover: String,
    isVideo: Boolean,
    onClick: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
    onImageClick: (() -> Unit)? = null,
) {
    // Reads as if (isVideo) onClick else (onImageClick ?: onClick): a video cover responds only to
    // the card click, while an image prefers the image callback and falls back to the card click.
    val imageOpen = if (isVideo) onClick else onImageClick ?: onClick
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(10.dp)),
    ) {
        AsyncImage(
            model = cover,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .let { base ->
                    if (imageOpen != null) {
                        base.clickable { imageOpen() }
                    } else {
                        base
                    }
                }
                .let { base ->
                    if (isVideo) {
                        base.background(Color.Black.copy(alpha = 0.18f))
                    } else {
                        base
                    }
                },
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.drawable.dynamic_img),
            error = painterResource(R.drawable.dynamic_img),
        )

        // The play button exists only for a video with a play callback; it has its own clickable,
        // so taps on it go to onPlay and not to the image.
        if (isVideo && onPlay != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(onClick = onPlay),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "播放视频",
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Returns no cover when any non-blank image exists and leaves the media to the image list;
 * otherwise it returns the derived cover URL, which may be null.
 */
private fun resolveFeedCover(data: FeedItemData): String? {
    val list = data.images.orEmpty().filter { it.isNotBlank() }
    return when {
        list.isNotEmpty() -> null
        else -> data.feedCoverUrl()
    }
}

/** 统一动态封面：优先 `cover`，再 `video_cover`，无则用视频链接生成 COS 缩略图。 */
fun FeedItemData.feedCoverUrl(): String? =
    cover?.split(",")?.firstOrNull { it.trim().isNotBlank() }?.trim()
        ?: video_cover?.split(",")?.firstOrNull { it.trim().isNotBlank() }?.trim()
        ?: CompressImage.springProgramCOSVideoThumbnailURL(video_url)

/** 有 `images` 用 images，否则用封面。 */
fun FeedItemData.feedDisplayImages(): List<String> {
    // Makes the same choice as FeedMediaSection: the non-blank images, or else a single cover, or
    // an empty list. feedCoverUrl takes the first non-blank piece of a comma-separated value, so
    // cover ' ,a.jpg,b.jpg' gives 'a.jpg'.
    val imgs = images.orEmpty().filter { it.isNotBlank() }
    if (imgs.isNotEmpty()) return imgs
    return listOfNotNull(feedCoverUrl())
}

/**
 * Icon and label share one row and one tint color; when onClick is given, the whole row becomes
 * clickable without a ripple.
 */
@Composable
fun IconText(
    iconRes: Int,
    text: String,
    color: Color = Color(0xFF333333),
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .let { base ->
                if (onClick != null) {
                    base.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick,
                    )
                } else {
                    base
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
        )
    }
}
