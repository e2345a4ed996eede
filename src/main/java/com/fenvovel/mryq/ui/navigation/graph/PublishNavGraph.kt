/*
 * Registers the publishing destinations of the navigation graph and moves data between them
 * through the saved-state handles of neighbouring back-stack entries instead of route arguments.
 * The screen that opens another writes a value into a handle, and the destination reads it from
 * previousBackStackEntry: camera media kind and URI, draft text, the generated draft, preview JSON
 * made by Gson, or a reopen flag. The quick activity path runs publish_activity, then
 * publish_activity_generating, which replaces itself with publish_activity_form. Publishing leaves
 * the flow either for home or for the activity detail, popping the publish routes off the stack.
 */
package com.fenvovel.mryq.ui.navigation.graph

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.google.gson.Gson
import com.fenvovel.mryq.R
import com.fenvovel.mryq.api.content.ProgramItem
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.ui.feature.activity.ActivityDetailScreen
import com.fenvovel.mryq.ui.feature.activity.ActivityDraftGeneratingScreen
import com.fenvovel.mryq.ui.feature.activity.CommonLocationsManageScreen
import com.fenvovel.mryq.ui.feature.activity.PublishActivityRouteGate
import com.fenvovel.mryq.ui.feature.activity.PublishActivityScreen
import com.fenvovel.mryq.ui.feature.activity.QuickPublishActivityScreen
import com.fenvovel.mryq.ui.feature.publish.PublishBusinessOrderScreen
import com.fenvovel.mryq.ui.feature.publish.PublishDynamicScreen
import com.fenvovel.mryq.ui.feature.publish.PublishTopicScreen
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramScreen
import com.fenvovel.mryq.ui.feature.publish.SmartPublishScreen
import com.fenvovel.mryq.ui.feature.springgala.CommunitySpringGalaDetailScreen
import com.fenvovel.mryq.ui.feature.tips.PublishEveningProgramScreen
import com.fenvovel.mryq.ui.navigation.exitPublishFlowToPublishedMoment
import com.fenvovel.mryq.ui.navigation.routes.InterestRoutes

fun NavGraphBuilder.publishGraph(navController: NavHostController) {
    composable("publish_dynamic") {
        // Only kind "image" turns the URI into a one-item image list and only kind "video" passes
        // it as the video; any other kind, or a null URI, leaves both prefills empty.
        val (kind, uri) = consumeCameraMedia(navController)
        PublishDynamicScreen(
            onBack = { navController.popBackStack() },
            onPublished = { feed ->
                navController.exitPublishFlowToPublishedMoment(feed)
            },
            prefillImageUris = uri?.takeIf { kind == "image" }?.let { listOf(it) }.orEmpty(),
            prefillVideoUri = uri?.takeIf { kind == "video" }
        )
    }

    composable("publish_topic") {
        val (kind, uri) = consumeCameraMedia(navController)
        PublishTopicScreen(
            onBack = { navController.popBackStack() },
            prefillImageUris = uri?.takeIf { kind == "image" }?.let { listOf(it) }.orEmpty(),
            prefillVideoUri = uri?.takeIf { kind == "video" }
        )
    }

    composable("publish_activity") { entry ->
        val media = remember { consumeCameraMedia(navController) }
        val kind by rememberSaveable { mutableStateOf(media.first) }
        val uri by rememberSaveable { mutableStateOf(media.second) }
        PublishActivityRouteGate(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            content = {
                if (kind != null) {
                    // A non-null kind means the camera handed over media, so the full form opens
                    // directly. A kind stored without a URI still lands here, with no prefilled
                    // media.
                    PublishActivityScreen(
                        onBack = { navController.popBackStack() },
                        onPublished = { activityId ->
                            navController.exitPublishFlowToActivityDetail(activityId)
                        },
                        onExitPublishFlowToHome = { navController.exitPublishFlowToHome() },
                        onNavigate = { route -> navController.navigate(route) },
                        onOpenActivityPreview = { activity ->
                            navController.currentBackStackEntry?.savedStateHandle?.set(
                                "activity_preview_json",
                                Gson().toJson(activity)
                            )
                            navController.navigate("activity_preview")
                        },
                        parentBackStackEntry = entry,
                        initialImageUris = uri?.takeIf { kind == "image" }?.let { listOf(it) }.orEmpty(),
                        initialVideoUri = uri?.takeIf { kind == "video" }
                    )
                } else {
                    // The draft text is kept on publish_activity's own entry, which is current
                    // while it is shown. Both publish_activity_generating and
                    // publish_activity_form later read it there as their previous entry.
                    val latestEntry = navController.currentBackStackEntry
                    val savedDraftText = latestEntry?.savedStateHandle?.get<String>("publish_draft_text").orEmpty()
                    QuickPublishActivityScreen(
                        onBack = { navController.popBackStack() },
                        onDraftConfirmed = { confirmed ->
                            latestEntry?.savedStateHandle?.set("publish_draft_text", confirmed)
                            navController.navigate("publish_activity_generating")
                        },
                        onNavigate = { route -> navController.navigate(route) },
                        savedDraftText = savedDraftText,
                        onSavedDraftTextChanged = { text ->
                            latestEntry?.savedStateHandle?.set("publish_draft_text", text)
                        }
                    )
                }
            }
        )
    }

    // Reads the text that the quick screen stored on publish_activity, which sits directly below
    // this route.
    composable("publish_activity_generating") {
        val prevEntry = navController.previousBackStackEntry
        val draftText = prevEntry?.savedStateHandle?.get<String>("publish_draft_text").orEmpty()
        ActivityDraftGeneratingScreen(
            draftText = draftText,
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            onComplete = { draft ->
                navController.previousBackStackEntry?.savedStateHandle?.set("publish_ai_draft_json", draft)
                navController.navigate("publish_activity_form") {
                    popUpTo("publish_activity_generating") { inclusive = true }
                }
            }
        )
    }

    composable("publish_activity_form") { entry ->
        val (kind, uri) = consumeCameraMedia(navController)
        val prevEntry = navController.previousBackStackEntry
        val draftText = prevEntry?.savedStateHandle?.get<String>("publish_draft_text").orEmpty()
        // isPendingDraft is true only when text exists but no generated draft was stored. For
        // example, text "party at 8" with key "" gives true, and both non-blank gives false.
        val draftFileKey = prevEntry?.savedStateHandle?.get<String>("publish_ai_draft_json").orEmpty()
        PublishActivityScreen(
            onBack = { navController.popBackStack() },
            onPublished = { activityId ->
                navController.exitPublishFlowToActivityDetail(activityId)
            },
            onExitPublishFlowToHome = { navController.exitPublishFlowToHome() },
            onNavigate = { route -> navController.navigate(route) },
            onOpenActivityPreview = { activity ->
                navController.currentBackStackEntry?.savedStateHandle?.set(
                    "activity_preview_json",
                    Gson().toJson(activity)
                )
                navController.navigate("activity_preview")
            },
            parentBackStackEntry = entry,
            initialImageUris = uri?.takeIf { kind == "image" }?.let { listOf(it) }.orEmpty(),
            initialVideoUri = uri?.takeIf { kind == "video" },
            initialDraftText = draftText,
            initialDraftFileKey = draftFileKey,
            isPendingDraft = draftText.isNotBlank() && draftFileKey.isBlank()
        )
    }

    // Going back and picking a location both set the reopen flag on the entry below before
    // popping, so that entry can show its time and location sheet again.
    composable("common_locations_manage") {
        CommonLocationsManageScreen(
            onBack = {
                popBackToPublishActivityAndReopenTimeLocationSheet(navController)
            },
            onSelectLocation = {
                popBackToPublishActivityAndReopenTimeLocationSheet(navController)
            }
        )
    }

    composable("activity_preview") {
        // The opener stored this JSON on its own entry, which is the previous entry here.
        // runCatching turns a parse exception into a null previewItem instead of a crash.
        val json = navController.previousBackStackEntry?.savedStateHandle?.get<String>("activity_preview_json")
        val previewItem = runCatching {
            Gson().fromJson(json.orEmpty(), ActivityItem::class.java)
        }.getOrNull()
        // No real id is used in preview mode; the item itself is handed to the detail screen.
        ActivityDetailScreen(
            activityId = "",
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) },
            isPreviewMode = true,
            previewItem = previewItem
        )
    }

    composable("smart_publish") {
        SmartPublishScreen(
            headerImage = R.drawable.head_bg1,
            onBack = { navController.popBackStack() }
        )
    }

    composable("publish_business_order") {
        PublishBusinessOrderScreen(
            onBack = { navController.popBackStack() }
        )
    }

    // Only video is accepted here. An image capture is still consumed and its keys removed, so it
    // is simply dropped.
    composable("release_program") {
        val (kind, uri) = consumeCameraMedia(navController)
        ReleaseProgramScreen(
            onBack = { navController.popBackStack() },
            prefillVideoUri = uri?.takeIf { kind == "video" }
        )
    }

    composable("publish_evening_program") {
        val (kind, uri) = consumeCameraMedia(navController)
        // A successful submit just pops back, the same as Back.
        PublishEveningProgramScreen(
            onBack = { navController.popBackStack() },
            onSubmitSuccess = { navController.popBackStack() },
            initialVideoUri = uri?.takeIf { kind == "video" },
            onOpenPreview = { item ->
                navController.currentBackStackEntry?.savedStateHandle?.set(
                    "evening_program_preview_json",
                    Gson().toJson(item)
                )
                navController.navigate("evening_program_preview")
            }
        )
    }

    // Same handoff as activity_preview, but with the evening program key and ProgramItem as the
    // target type.
    composable("evening_program_preview") {
        val json = navController.previousBackStackEntry?.savedStateHandle?.get<String>("evening_program_preview_json")
        val previewItem = runCatching {
            Gson().fromJson(json.orEmpty(), ProgramItem::class.java)
        }.getOrNull()
        CommunitySpringGalaDetailScreen(
            id = "",
            onBackClick = { navController.popBackStack() },
            isPreviewMode = true,
            previewItem = previewItem
        )
    }
}

/**
 * Popping up to the start destination removes every publish route above it, and launchSingleTop
 * keeps a second home entry from being stacked.
 */
private fun NavHostController.exitPublishFlowToHome() {
    navigate("home") {
        // 返回主页 Tab 时保存并恢复运行时状态
        popUpTo(graph.startDestinationId) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * getBackStackEntry throws when the route is not on the stack, so isSuccess here tests whether
 * each route is present. publish_activity is checked first because it lies lowest in the quick
 * path, and popping it inclusively also removes the form above it. For example, the stack home,
 * publish_activity, publish_activity_form becomes home, detail.
 */
private fun NavHostController.exitPublishFlowToActivityDetail(activityId: String) {
    val publishActivityRouteExists = runCatching {
        getBackStackEntry("publish_activity")
    }.isSuccess
    val publishGeneratingRouteExists = runCatching {
        getBackStackEntry("publish_activity_generating")
    }.isSuccess
    val publishFormRouteExists = runCatching {
        getBackStackEntry("publish_activity_form")
    }.isSuccess
    val popUpRoute = when {
        publishActivityRouteExists -> "publish_activity"
        publishGeneratingRouteExists -> "publish_activity_generating"
        publishFormRouteExists -> "publish_activity_form"
        else -> "publish_activity_form"
    }
    navigate(InterestRoutes.activityDetail(activityId)) {
        popUpTo(popUpRoute) { inclusive = true }
        // Prevents a second detail copy when that destination is already on top.
        launchSingleTop = true
    }
}

/**
 * Pops the current screen after flagging the entry that will become current.
 */
private fun popBackToPublishActivityAndReopenTimeLocationSheet(navController: NavHostController) {
    navController.previousBackStackEntry?.savedStateHandle?.set("reopen_time_location_sheet", true)
    navController.popBackStack()
}

/**
 * Returns (null, null) when there is no previous entry. The keys are removed only when the URI
 * string is non-blank, so a kind stored without a URI stays and is returned again on later reads.
 * A URI that fails to parse gives a null URI, but the kind is still returned.
 */
private fun consumeCameraMedia(navController: NavHostController): Pair<String?, Uri?> {
    val savedStateHandle = navController.previousBackStackEntry?.savedStateHandle ?: return null to null
    val kind = savedStateHandle.get<String>("camera_media_kind")
    val uriString = savedStateHandle.get<String>("camera_media_uri")
    if (!uriString.isNullOrBlank()) {
        savedStateHandle.remove<String>("camera_media_kind")
        savedStateHandle.remove<String>("camera_media_uri")
    }
    val uri = uriString?.let { raw ->
        runCatching { Uri.parse(raw) }.getOrNull()
    }
    return kind to uri
}
