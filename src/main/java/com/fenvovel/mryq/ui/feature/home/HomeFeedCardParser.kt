package com.fenvovel.mryq.ui.feature.home

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.fenvovel.mryq.api.ai.AiChatHistoryMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Turns card JSON from chat history or the websocket into HomeFeedCardItem and maps each item to
 * its view data. Malformed input gives null or a fallback label instead of throwing.
 */
internal object HomeFeedCardParser {
    private val knownActions = setOf(
        "enter_gala",
        "view_my_works",
        "share_work",
        "view_activity",
        "open_activity_group",
        "view_profile",
        "register_activity"
    )

    /* ---------- 历史 / 通用解析 ---------- */

    fun parseHistoryCard(message: AiChatHistoryMessage): HomeFeedCardItem? {
        if (!message.type.equals("card", ignoreCase = true)) return null
        val payloadElement = message.payload ?: return null
        val payload = when {
            payloadElement.isJsonObject -> payloadElement.asJsonObject
            payloadElement.isJsonPrimitive && payloadElement.asJsonPrimitive.isString -> {
                // The payload may be JSON encoded as a string. If it doesn't parse to an object,
                // the message is ignored.
                runCatching { JsonParser().parse(payloadElement.asString).asJsonObject }.getOrNull()
            }

            else -> null
        } ?: return null

        // History payloads may nest the card under "card" or be the card object itself.
        val cardJson = payload.get("card")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: payload
        val card = parseRealtimeCard(cardJson) ?: return null
        val leadText = payload.stringValue("lead_text")?.trimOrNull()
        // The wrapper's lead_text fills in only when the card has none of its own.
        return if (leadText != null && card.leadText.isNullOrBlank()) {
            card.copy(leadText = leadText)
        } else {
            card
        }
    }

    fun parseRealtimeCardFromWs(text: String): HomeFeedCardItem? {
        val root = runCatching { JsonParser().parse(text) }.getOrNull() ?: return null
        if (!root.isJsonObject) return null
        val rootObject = root.asJsonObject
        val messageType = rootObject.get("type")?.asString
        // A missing type gives null here, and null never equals "card", so the message is ignored.
        if (!messageType.equals("card", ignoreCase = true)) return null

        val cardElement = rootObject.get("card") ?: return null
        if (!cardElement.isJsonObject) return null
        val cardJson = cardElement.asJsonObject
        val card = parseRealtimeCard(cardJson) ?: return null
        val leadText = rootObject.stringValue("lead_text")?.trimOrNull()
        return if (leadText != null && card.leadText.isNullOrBlank()) {
            card.copy(leadText = leadText)
        } else {
            card
        }
    }

    fun parseRealtimeCard(json: JsonObject): HomeFeedCardItem? {
        // card_id is required. Without it, no card is produced.
        val cardId = json.stringValue("card_id") ?: return null
        // A missing or non-integer schema_version is treated as 1, so the card_type path below is
        // used.
        val schemaVersion = json.intValue("schema_version") ?: 1
        val cardType = json.stringValue("card_type").orEmpty()
        val title = json.stringValue("title")
        val subtitle = json.stringValue("subtitle")
        val body = json.stringValue("body")
        val cover = json.stringValue("cover")
        val cardPayloadJson = json.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject
        val payload = parseCardPayload(cardPayloadJson)
        val resolvedPayload = payload.toMutableMap().apply {
            // Top-level images are tried before payload.images. A blank URL from either is
            // skipped.
            val firstImage = sequenceOf(
                json.firstImageUrl(),
                cardPayloadJson?.firstImageUrl()
            ).firstOrNull { !it.isNullOrBlank() }
            if (firstImage != null) {
                // An explicit payload "image" wins over the image taken from an images array.
                putIfAbsent("image", firstImage)
            }
        }
        // Defaults apply only when no button survived parsing. A list whose buttons are all
        // disabled is kept as it is.
        val buttons = parseButtons(json.arrayValue("buttons"))
            .ifEmpty { defaultButtonsFor(cardType) }
        val recommendedActivities = parseRecommendedActivities(cardPayloadJson)
        val leadText = firstNonBlank(
            json.stringValue("lead_text"),
            resolvedPayload["lead_text"]
        )

        // Any schema_version above 1 becomes a plain TextReply, whatever card_type says, and its
        // buttons, payload and lead text are dropped. This check runs before the card_type mapping
        // on purpose. If title, subtitle and body are all blank, the card is discarded.
        if (schemaVersion > 1) {
            val text = joinText(title, subtitle, body)
            if (text.isBlank()) return null
            return HomeFeedCardItem(
                cardId = cardId,
                kind = HomeFeedCardKind.TextReply,
                textReply = text
            )
        }

        // An unknown card_type becomes a TextReply that keeps payload and buttons but gets no
        // leadText or cover.
        val kind = when (cardType) {
            "gala_onboarding" -> HomeFeedCardKind.GalaOnboarding
            "work_uploaded" -> HomeFeedCardKind.WorkUploaded
            "companion_activity_recommend" -> HomeFeedCardKind.CompanionActivityRecommend
            "activity_reminder" -> HomeFeedCardKind.ActivityReminder
            "activity_recommend" -> HomeFeedCardKind.ActivityRecommend
            "activity_registered" -> HomeFeedCardKind.ActivityRegistered
            else -> {
                val text = joinText(title, subtitle, body)
                if (text.isBlank()) return null
                return HomeFeedCardItem(
                    cardId = cardId,
                    kind = HomeFeedCardKind.TextReply,
                    title = title,
                    subtitle = subtitle,
                    body = body,
                    payload = resolvedPayload,
                    buttons = buttons,
                    textReply = text
                )
            }
        }

        // An activity_recommend card with no usable activities is dropped rather than shown empty.
        if (kind == HomeFeedCardKind.ActivityRecommend && recommendedActivities.isEmpty()) {
            return null
        }

        return HomeFeedCardItem(
            cardId = cardId,
            kind = kind,
            title = title,
            subtitle = subtitle,
            body = body,
            leadText = leadText,
            coverUrl = resolveCover(cover, resolvedPayload),
            payload = resolvedPayload,
            buttons = buttons,
            recommendedActivities = recommendedActivities
        )
    }

    fun toActivityRecommendData(card: HomeFeedCardItem): HomeActivityRecommendData {
        // A missing or blank lead text becomes "", never null.
        val subText = card.leadText.trimOrNull().orEmpty()
        val moreLabel = card.payload["more_activities_label"].trimOrNull()
            ?: "还有这些也不错"
        return HomeActivityRecommendData(
            subText = subText,
            moreActivitiesLabel = moreLabel,
            activities = card.recommendedActivities
        )
    }

    fun activityRecommendButtonParams(activity: HomeRecommendedActivityItem): Map<String, String> =
        buildMap {
            put("activity_id", activity.activityId)
            put("activity_title", activity.title)
            // group_id is added only when non-blank, so consumers see either a real id or no key.
            activity.groupId?.takeIf { it.isNotBlank() }?.let { put("group_id", it) }
        }

    fun registerButtonFor(activity: HomeRecommendedActivityItem): HomeFeedCardButton =
        HomeFeedCardButton(
            label = "立即报名",
            style = HomeFeedButtonStyle.Primary,
            action = "register_activity",
            enabled = true,
            params = activityRecommendButtonParams(activity)
        )

    fun viewDetailButtonFor(activity: HomeRecommendedActivityItem): HomeFeedCardButton =
        HomeFeedCardButton(
            label = "查看活动详情",
            style = HomeFeedButtonStyle.Secondary,
            action = "view_activity",
            enabled = true,
            apiPath = activity.detailApiPath,
            apiMethod = activity.detailApiMethod?.takeIf { it.isNotBlank() } ?: "GET",
            params = activityRecommendButtonParams(activity)
        )

    fun toSpringGalaBannerData(card: HomeFeedCardItem): HomeSpringGalaBannerData {
        val subtitle = card.subtitle?.takeIf { it.isNotBlank() }
            ?: "节目评选进行中"
        val title = card.title?.takeIf { it.isNotBlank() }
            ?: "社区春晚节目征集"
        val body = card.body?.takeIf { it.isNotBlank() }
            ?: "展示风采 · 共聚温暖 · 欢度新春"
        // The label comes from the first button even when it is disabled.
        val actionLabel = card.buttons.firstOrNull()?.label?.takeIf { it.isNotBlank() }
            ?: "进入社区春晚"
        return HomeSpringGalaBannerData(
            statusLabel = subtitle,
            title = title,
            subtitle = body,
            actionText = actionLabel
        )
    }

    fun toUploadedProgramData(card: HomeFeedCardItem): HomeUploadedProgramData {
        val payload = card.payload
        val title = firstNonBlank(
            payload["program_title"],
            card.title
        ) ?: "未命名作品"
        val typeLabel = firstNonBlank(
            payload["program_type_human"],
            payload["program_type"],
            card.subtitle
        ).orEmpty()
        val listedAt = firstNonBlank(
            payload["created_at"],
            payload["listed_at"],
            payload["upload_time"]
        )
        // If parsing fails, formatDateTime shows the raw string unchanged.
        val listedAtLabel = listedAt?.let { "上架时间：${formatDateTime(it)}" } ?: "上架时间：待定"
        return HomeUploadedProgramData(
            coverUrl = card.coverUrl,
            title = title,
            category = typeLabel,
            listedAtLabel = listedAtLabel,
            statusLabel = "已上传"
        )
    }

    fun toRegisteredActivityData(card: HomeFeedCardItem): HomeRegisteredActivityData {
        val payload = card.payload
        val title = firstNonBlank(
            payload["activity_title"],
            card.title
        ) ?: "活动"
        val startTimeRaw = firstNonBlank(
            payload["start_time"],
            payload["activity_start_time"],
            payload["start_at"]
        )
        val startTime = resolveActivityDateTimeLabel(
            payload = payload,
            body = card.body,
            startTimeRaw = startTimeRaw
        ) ?: "时间待定"
        val location = firstNonBlank(
            payload["location_name"],
            payload["location_address"],
            payload["location"]
        ) ?: "地点待定"
        val status = firstNonBlank(
            card.subtitle
        ) ?: "已报名"
        return HomeRegisteredActivityData(
            coverUrl = card.coverUrl,
            title = title,
            dateTimeLabel = startTime,
            locationLabel = location,
            statusLabel = status
        )
    }

    fun toCompanionActivityRecommendData(card: HomeFeedCardItem): HomeInterestMeetupData {
        val payload = card.payload
        val distanceLabel = payload["distance_label"]?.trim().orEmpty()
        val locationName = payload["location_name"]?.trim().orEmpty()
        // Both parts are joined with a space, for example "1.2km 中心广场". Otherwise whichever part
        // is non-blank is used, else "地点待定".
        val joinedDistance = if (distanceLabel.isNotBlank() && locationName.isNotBlank()) {
            "$distanceLabel $locationName"
        } else {
            distanceLabel.ifBlank { locationName.ifBlank { "地点待定" } }
        }
        return HomeInterestMeetupData(
            avatarUrl = payload["avatar"].trimOrNull(),
            title = payload["activity_title"].trimOrNull() ?: card.title.trimOrNull() ?: "活动",
            dateTimeLabel = payload["start_time_label"].trimOrNull()
                ?: card.subtitle.trimOrNull()
                ?: "时间待定",
            distanceLocationLabel = joinedDistance,
            interestTag = payload["reason_tag"].trimOrNull() ?: "同好"
        )
    }

    fun toOngoingActivityData(card: HomeFeedCardItem): HomeOngoingActivityData {
        val payload = card.payload
        val title = firstNonBlank(
            payload["activity_title"],
            card.title
        ) ?: "活动"
        val startTimeRaw = firstNonBlank(
            payload["start_time"],
            payload["activity_start_time"],
            payload["start_at"]
        )
        // Ongoing cards prefer body or time_text, then start_time_label, then HH:mm only. The last
        // resolver can then add only the raw-text fallback.
        val time = firstNonBlank(
            card.body,
            payload["time_text"]
        ) ?: firstNonBlank(payload["start_time_label"])
        ?: formatActivityTime(startTimeRaw)
        ?: resolveActivityDateTimeLabel(payload, null, startTimeRaw)
        ?: "时间待定"
        val location = firstNonBlank(
            payload["location"],
            payload["location_name"],
            payload["location_address"]
        ) ?: "地点待定"
        // Without a label, this gives "今天" plus month-day and weekday when the start is today in
        // the device time zone. If the start time is unparseable, it gives just "今天".
        val todayLabel = firstNonBlank(payload["human_label"], card.subtitle)
            ?: buildTodayLabel(startTimeRaw)
        return HomeOngoingActivityData(
            coverUrl = card.coverUrl,
            title = title,
            timeLabel = time,
            countdownLabel = payload["countdown_label"]?.takeIf { it.isNotBlank() },
            locationLabel = location,
            dateBadgeLabel = todayLabel
        )
    }

    fun resolvePrimarySecondaryButtons(
        card: HomeFeedCardItem
    ): Pair<HomeFeedCardButton?, HomeFeedCardButton?> {
        val enabledButtons = card.buttons.filter { it.enabled }
        if (enabledButtons.isEmpty()) return null to null

        // For these kinds the primary must carry the preferred action. If that button is absent or
        // disabled, primary is null even when other enabled buttons exist.
        val preferredActions = when (card.kind) {
            HomeFeedCardKind.WorkUploaded -> listOf("view_my_works")
            HomeFeedCardKind.ActivityRegistered,
            HomeFeedCardKind.ActivityReminder -> listOf("view_activity")
            HomeFeedCardKind.CompanionActivityRecommend -> listOf("view_activity")
            else -> null
        }

        if (preferredActions != null) {
            val primary = preferredActions
                .firstNotNullOfOrNull { action ->
                    enabledButtons.firstOrNull { it.action == action }
                }
            // Companion cards prefer view_profile as the secondary, then any button whose action
            // is not the preferred one.
            val secondary = if (card.kind == HomeFeedCardKind.CompanionActivityRecommend) {
                enabledButtons.firstOrNull { it.action == "view_profile" }
                    ?: enabledButtons.firstOrNull { it.action != preferredActions.first() }
            } else {
                enabledButtons.firstOrNull { it.action != preferredActions.first() }
                    ?: enabledButtons.firstOrNull { it != primary }
            }
            return primary to secondary
        }

        // Other kinds use style: the first Primary-styled button, else the first enabled one. The
        // secondary is the first Secondary-styled button, else another button.
        val primaryStyled = enabledButtons.firstOrNull { it.style == HomeFeedButtonStyle.Primary }
        val primary = primaryStyled ?: enabledButtons.firstOrNull()
        val secondary = enabledButtons.firstOrNull { it.style == HomeFeedButtonStyle.Secondary && it != primary }
            ?: enabledButtons.firstOrNull { it != primary }
        return primary to secondary
    }

    /* ---------- 按 card_type 默认按钮（后端未返回 buttons 时兜底） ---------- */

    private fun defaultButtonsFor(cardType: String): List<HomeFeedCardButton> = when (cardType) {
        "gala_onboarding" -> listOf(
            HomeFeedCardButton("进入社区春晚", HomeFeedButtonStyle.Primary, "enter_gala", true)
        )

        "work_uploaded" -> listOf(
            HomeFeedCardButton("查看我的作品", HomeFeedButtonStyle.Primary, "view_my_works", true),
            HomeFeedCardButton("去分享作品", HomeFeedButtonStyle.Secondary, "share_work", true)
        )

        "companion_activity_recommend" -> listOf(
            HomeFeedCardButton("查看活动", HomeFeedButtonStyle.Primary, "view_activity", true),
            HomeFeedCardButton("查看TA的主页", HomeFeedButtonStyle.Secondary, "view_profile", true)
        )

        "activity_registered", "activity_reminder" -> listOf(
            HomeFeedCardButton("查看活动", HomeFeedButtonStyle.Primary, "view_activity", true),
            HomeFeedCardButton("打开活动群", HomeFeedButtonStyle.Secondary, "open_activity_group", true)
        )

        else -> emptyList()
    }

    /* ---------- payload / recommended_activities 解析 ---------- */

    private fun parseRecommendedActivities(payload: JsonObject?): List<HomeRecommendedActivityItem> {
        val array = payload?.get("activities")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        return buildList {
            for (element in array) {
                val item = if (element.isJsonObject) element.asJsonObject else null
                // Entries that are not objects or lack activity_id are skipped.
                val activityId = item?.stringValue("activity_id") ?: continue
                val api = item.objectValue("api")
                add(
                    HomeRecommendedActivityItem(
                        activityId = activityId,
                        title = firstNonBlank(
                            item.stringValue("title"),
                            item.stringValue("activity_title")
                        ) ?: "活动",
                        leadText = item.stringValue("lead_text"),
                        subText = item.stringValue("sub_text"),
                        startTimeLabel = resolveActivityDateTimeLabel(
                            payload = item.toStringPayload(),
                            body = null,
                            startTimeRaw = firstNonBlank(
                                item.stringValue("start_time"),
                                item.stringValue("activity_start_time"),
                                item.stringValue("start_at")
                            )
                        ) ?: "时间待定",
                        locationLabel = firstNonBlank(
                            item.stringValue("location"),
                            item.stringValue("location_name")
                        ) ?: "地点待定",
                        priceLabel = resolveRecommendedActivityPriceLabel(item),
                        groupId = item.stringValue("group_id"),
                        coverUrl = firstNonBlank(
                            item.stringValue("cover"),
                            item.stringValue("cover_url"),
                            item.stringValue("image"),
                            item.stringValue("thumbnail")
                        ),
                        detailApiPath = api["path"]?.takeIf { it.isNotBlank() },
                        detailApiMethod = api["method"]?.takeIf { it.isNotBlank() }
                    )
                )
            }
        }.take(3)
    }

    private fun resolveRecommendedActivityPriceLabel(item: JsonObject): String {
        // A ready-made price_label, then fee_label, takes precedence over the raw amount fields.
        item.stringValue("price_label")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        item.stringValue("fee_label")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val raw = firstNonBlank(
            item.stringValue("fee"),
            item.stringValue("price"),
            item.stringValue("fee_amount")
        ).orEmpty()
        val numeric = raw.trim()
        // Only these exact zero spellings, a blank value or "免费" count as free. For example, "25"
        // becomes "25元" and "25元" stays unchanged.
        if (numeric.isBlank() || numeric == "0" || numeric == "0.0" || numeric == "0.00" || numeric.equals("免费", ignoreCase = true)) {
            return "免费"
        }
        return if (numeric.endsWith("元")) numeric else "${numeric}元"
    }

    private fun parseCardPayload(payload: JsonObject?): Map<String, String> {
        if (payload == null) return emptyMap()
        val result = mutableMapOf<String, String>()
        payload.get("companion")?.takeIf { it.isJsonObject }?.asJsonObject?.let { companion ->
            companion.stringValue("user_id")?.let { result["user_id"] = it }
            companion.stringValue("nickname")?.let { result["nickname"] = it }
            companion.stringValue("avatar")?.takeIf(String::isNotBlank)?.let { result["avatar"] = it }
            companion.stringValue("reason_tag")?.let { result["reason_tag"] = it }
        }
        payload.get("activity")?.takeIf { it.isJsonObject }?.asJsonObject?.let { activity ->
            activity.stringValue("activity_id")?.let { result["activity_id"] = it }
            activity.stringValue("title")?.let { result["activity_title"] = it }
            activity.stringValue("start_time")?.let { result.putIfAbsent("start_time", it) }
            activity.stringValue("start_at")?.let { result.putIfAbsent("start_at", it) }
            activity.stringValue("start_time_label")?.let { result["start_time_label"] = it }
            activity.stringValue("location_name")?.let { result["location_name"] = it }
            activity.stringValue("location")?.let { result.putIfAbsent("location", it) }
            activity.stringValue("location_address")?.let { result.putIfAbsent("location_address", it) }
            // Stored through Double.toString, so a distance of 2 becomes "2.0".
            activity.doubleValue("distance_km")?.let { result["distance_km"] = it.toString() }
            activity.stringValue("distance_label")?.let { result["distance_label"] = it }
        }
        // Flat payload primitives only fill keys not already set from the nested
        // companion/activity objects, so nested values always win. Numbers and booleans are stored
        // in their string form.
        payload.entrySet().forEach { (key, value) ->
            if (key != "companion" && key != "activity" && value.isJsonPrimitive && !value.isJsonNull) {
                val text = value.asString.trim()
                if (text.isNotBlank()) {
                    result.putIfAbsent(key, text)
                }
            }
        }
        return result
    }

    private fun parseButtons(array: JsonArray?): List<HomeFeedCardButton> {
        if (array == null) return emptyList()
        return buildList {
            for (buttonElement in array) {
                val buttonJson = if (buttonElement.isJsonObject) buttonElement.asJsonObject else null
                if (buttonJson == null) continue
                // A button without both action and label is skipped.
                val action = buttonJson.stringValue("action") ?: continue
                val label = buttonJson.stringValue("label") ?: continue
                // Any style other than "secondary" (in any case), including a missing one, becomes
                // Primary.
                val style = if (buttonJson.stringValue("style")?.lowercase(Locale.getDefault()) == "secondary") {
                    HomeFeedButtonStyle.Secondary
                } else {
                    HomeFeedButtonStyle.Primary
                }
                val api = buttonJson.objectValue("api")
                add(
                    HomeFeedCardButton(
                        label = label,
                        style = style,
                        action = action,
                        enabled = action in knownActions,
                        apiPath = api["path"],
                        apiMethod = api["method"],
                        params = buttonJson.objectValue("params")
                    )
                )
            }
        }
    }

    /**
     * Order of precedence: the card's own cover, then the payload image fields, then a snapshot of
     * video_url.
     */
    private fun resolveCover(cover: String?, payload: Map<String, String>): String? {
        val direct = firstNonBlank(
            cover,
            payload["cover"],
            payload["cover_url"],
            payload["cover_image"],
            payload["image"],
            payload["thumbnail"],
            payload["poster"],
            payload["activity_cover"],
            payload["program_cover"],
            payload["video_cover"]
        )
        if (direct != null) return direct
        val videoUrl = payload["video_url"]?.takeIf { it.isNotBlank() } ?: return null
        // Builds a frame-grab URL at time=1 from the video. "a.mp4" becomes
        // "a.mp4?ci-process=snapshot&time=1". If a query already exists, "&" is used instead of
        // "?".
        return if (videoUrl.contains("?")) {
            "$videoUrl&ci-process=snapshot&time=1"
        } else {
            "$videoUrl?ci-process=snapshot&time=1"
        }
    }

    private fun firstNonBlank(vararg values: String?): String? =
        values.firstNotNullOfOrNull { value -> value.trimOrNull() }

    private fun String?.trimOrNull(): String? =
        this?.trim()?.takeIf(String::isNotBlank)

    private fun joinText(vararg values: String?): String =
        values.mapNotNull { value -> value.trimOrNull() }.joinToString("\n")

    private fun resolveActivityDateTimeLabel(
        payload: Map<String, String>,
        body: String?,
        startTimeRaw: String?
    ): String? {
        // Order: explicit label, then the formatted ISO time, then body or time_text, then the raw
        // value.
        payload["start_time_label"].trimOrNull()?.let { return it }
        formatActivityDateTime(startTimeRaw)?.let { return it }
        firstNonBlank(body, payload["time_text"])?.let { return it }
        // The raw start time is shown as is only when it is neither ISO-like (it has no 'T') nor
        // all digits. A free-text value such as "周六下午" passes, "1700000000" does not.
        if (!startTimeRaw.isNullOrBlank() && !startTimeRaw.contains('T') && startTimeRaw.trimOrNull()?.all(Char::isDigit) != true) {
            return startTimeRaw.trimOrNull()
        }
        return null
    }

    private fun JsonObject.toStringPayload(): Map<String, String> = buildMap {
        entrySet().forEach { (key, value) ->
            if (value.isJsonPrimitive && !value.isJsonNull) {
                val text = value.asString.trim()
                if (text.isNotBlank()) put(key, text)
            }
        }
    }

    private fun formatActivityDateTime(raw: String?): String? {
        val date = HomeChatDataHelper.parseIsoDate(raw) ?: return null
        return SimpleDateFormat("M月d日（E） HH:mm", Locale.CHINA).format(date)
    }

    private fun formatActivityTime(raw: String?): String? {
        val date = HomeChatDataHelper.parseIsoDate(raw) ?: return null
        return SimpleDateFormat("HH:mm", Locale.CHINA).format(date)
    }

    private fun buildTodayLabel(raw: String?): String {
        val date = HomeChatDataHelper.parseIsoDate(raw) ?: return "今天"
        // "Today" is decided by year and day-of-year in the device default time zone.
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { time = date }
        val prefix = if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        ) {
            "今天"
        } else {
            return SimpleDateFormat("M月d日（EEEE）", Locale.CHINA).format(date)
        }
        val weekday = SimpleDateFormat("EEEE", Locale.CHINA).format(date)
        val monthDay = SimpleDateFormat("M月d日", Locale.CHINA).format(date)
        return "$prefix $monthDay（$weekday）"
    }

    private fun formatDateTime(raw: String): String =
        HomeChatDataHelper.parseIsoDate(raw)
            ?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(it) }
            ?: raw

    /* ---------- gson 低层字段读取 ---------- */

    private fun JsonObject.stringValue(key: String): String? {
        val element = get(key) ?: return null
        return when {
            element.isJsonNull -> null
            // Numbers and booleans come back as their text. Objects and arrays give null.
            element.isJsonPrimitive -> element.asString
            else -> null
        }
    }

    private fun JsonObject.intValue(key: String): Int? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) return null
        // Values that can't be read as Int give null instead of throwing.
        return runCatching { element.asInt }.getOrNull()
    }

    private fun JsonObject.doubleValue(key: String): Double? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) return null
        return runCatching { element.asDouble }.getOrNull()
    }

    private fun JsonObject.objectValue(key: String): Map<String, String> {
        val nested = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        nested.entrySet().forEach { (childKey, childValue) ->
            result[childKey] = when {
                // JSON null becomes "" and nested objects or arrays become their JSON text, so
                // every value in this map is a string.
                childValue.isJsonNull -> ""
                childValue.isJsonPrimitive -> childValue.asString
                else -> childValue.toString()
            }
        }
        return result
    }

    private fun JsonObject.arrayValue(key: String): JsonArray? =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonObject.firstImageUrl(): String? {
        val images = arrayValue("images") ?: return null
        images.forEach { element ->
            when {
                // A blank string entry is skipped, but an object's url is returned even if blank.
                // The caller filters blanks.
                element.isJsonPrimitive -> element.asString.ifBlank { null }?.let { return it }
                element.isJsonObject -> element.asJsonObject.stringValue("url")?.let { return it }
            }
        }
        return null
    }
}
