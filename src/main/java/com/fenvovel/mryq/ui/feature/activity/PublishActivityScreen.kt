/*
 * Hosts the whole publish-activity form: it holds every field as saved or remembered state, fills
 * the initial values from an AI draft JSON parsed out of initialDraftFileKey, and passes the
 * holders into PublishActivityFormContent and the bottom bars. Picked images are uploaded one by
 * one and their URLs appended, and the map picker writes the coordinates and address fields. A
 * one-time startup effect uploads the initial media and resolves the draft's location hint, and a
 * second effect reopens the time-and-location sheet when the parent back-stack entry signals it.
 * While the process editor is open, it replaces the scaffold entirely.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.api.upload.UploadResult
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.ui.components.rememberRuntimePermissionRequester
import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel
import com.fenvovel.mryq.utils.CustomToast
import com.google.gson.JsonParser
import kotlinx.coroutines.launch

/**
 * 发布活动表单：AI 草稿生成后先进入草稿确认（isPendingDraft 或带草稿时），也可直接编辑表单。
 * 所有表单状态在这里持有，界面由 [PublishActivityFormContent] 绘制，底部栏为预览与发布。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishActivityScreen(
    onBack: () -> Unit,
    onPublished: (String) -> Unit = {},
    onExitPublishFlowToHome: () -> Unit = onBack,
    onNavigate: (String) -> Unit = {},
    onOpenActivityPreview: (ActivityItem) -> Unit = {},
    parentBackStackEntry: NavBackStackEntry? = null,
    initialImageUris: List<Uri> = emptyList(),
    initialVideoUri: Uri? = null,
    initialDraftText: String = "",
    initialDraftFileKey: String = "",
    isPendingDraft: Boolean = false,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val viewModel: PublishActivityViewModel = viewModel()
    val videoViewModel: ReleaseProgramViewModel = viewModel()
    val permissionRequester = rememberRuntimePermissionRequester()
    // A single recorder is created per composition and released through cleanup when the screen
    // leaves composition, so recording does not outlive the screen.
    val voiceRecorder = remember { AsrVoiceRecorder(context) }
    DisposableEffect(voiceRecorder) { onDispose { voiceRecorder.cleanup() } }
    // One uploader instance is reused for every image upload on this screen.
    val uploadManager = remember { FileUploadManager() }

    // The key is parsed as JSON text; any parse failure, or a value that is not a JSON object,
    // gives a null draft, and a new key causes a fresh parse.
    val draft = remember(initialDraftFileKey) {
        runCatching { JsonParser.parseString(initialDraftFileKey).asJsonObject }.getOrNull()
    }
    // A null draft gives a null payload, so every field below falls back to its default.
    val payload = remember(draft) { draft?.let { AiFilledActivityPayload.fromDraft(it) } }

    // rememberSaveable takes the initial value only the first time, so user edits survive
    // recreation and are not overwritten by the payload again.
    val title = rememberSaveable { mutableStateOf(payload?.title.orEmpty()) }
    // Without a draft description, the raw initialDraftText becomes the description.
    val description = rememberSaveable { mutableStateOf(payload?.description ?: initialDraftText) }
    val tagId = rememberSaveable { mutableStateOf(payload?.tagId.orEmpty()) }
    // Seeded with the draft's tag name, so resolveActivityTypeDisplayLabel can show a type before
    // the tags load.
    val activityType = rememberSaveable { mutableStateOf(payload?.tagName.orEmpty()) }
    val isCustomActivityType = rememberSaveable { mutableStateOf(false) }
    val customActivityTypeText = rememberSaveable { mutableStateOf("") }
    val startTime = rememberSaveable { mutableStateOf(payload?.startTime.orEmpty()) }
    val endTime = rememberSaveable { mutableStateOf(payload?.endTime.orEmpty()) }
    val deadlineTime = rememberSaveable { mutableStateOf(payload?.deadlineTime.orEmpty()) }
    // The fee is kept as text and starts at "0" when the draft has none.
    val feeStr = rememberSaveable { mutableStateOf(payload?.fee ?: "0") }
    val feeDescription = rememberSaveable { mutableStateOf(payload?.feeDescription.orEmpty()) }
    val registrationRequirements = rememberSaveable { mutableStateOf(payload?.registrationRequirements.orEmpty()) }
    val notes = rememberSaveable { mutableStateOf(payload?.notes.orEmpty()) }
    val maxParticipants = rememberSaveable { mutableStateOf(payload?.maxParticipants ?: 0) }
    // The process text is read from the raw draft JSON rather than from the payload.
    val processDescription = rememberSaveable { mutableStateOf(draft?.let { extractProcessDescriptionFromAiJson(it) }.orEmpty()) }
    val processDescriptionEdited = rememberSaveable { mutableStateOf(false) }
    val participantsInfo = rememberSaveable { mutableStateOf(payload?.participantsInfo.orEmpty()) }
    val images = rememberSaveable { mutableStateOf(payload?.images.orEmpty()) }
    // Starts with the same draft image list as images, but is kept in its own holder.
    val aiTemplateImageUrls = rememberSaveable { mutableStateOf(payload?.images.orEmpty()) }
    // URIs still uploading are held with plain remember, so they are not restored after
    // recreation.
    val uploadingImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val locationName = rememberSaveable { mutableStateOf("") }
    val locationAddress = rememberSaveable { mutableStateOf("") }
    val detailAddress = rememberSaveable { mutableStateOf("") }
    // Both coordinates start at the default values; at publish time, hasValidActivityCoordinates
    // judges whether a place has been picked.
    val locationLatitude = rememberSaveable { mutableStateOf(activityDefaultLatitude) }
    val locationLongitude = rememberSaveable { mutableStateOf(activityDefaultLongitude) }
    val selectedCommonLocationId = rememberSaveable { mutableStateOf("") }
    val backendLocationIdHint = rememberSaveable { mutableStateOf("") }
    val addressCategoryDraft = rememberSaveable { mutableStateOf("") }
    // Saved common locations are loaded once when the screen first composes and are refreshed
    // before they are used.
    val commonLocations = remember { mutableStateOf(ActivityCommonLocationsStore.load(context)) }
    val isResolvingAiVenue = remember { mutableStateOf(false) }
    // Draft review opens when the caller marks a pending draft or when a draft actually parsed.
    val showDraftReview = remember { mutableStateOf(isPendingDraft || draft != null) }
    val aiDraftFilled = remember { mutableStateOf(draft != null) }
    val showPublishSuccessDialog = remember { mutableStateOf(false) }
    val publishedActivityId = remember { mutableStateOf<String?>(null) }
    val showLocationRequiredDialog = remember { mutableStateOf(false) }
    val showDraftTimeLocationSheet = remember { mutableStateOf(false) }
    val showNotesDialog = remember { mutableStateOf(false) }
    val notesOptions = remember { mutableStateOf(listOf("请穿着舒适的衣物和鞋子", "请提前10分钟到达集合地点", "活动期间注意安全", "请自备饮用水")) }
    val notesSelected = remember { mutableStateOf(emptySet<String>()) }
    val notesOther = remember { mutableStateOf("") }
    val activeDateTimeField = remember { mutableStateOf<ActivityDateTimeField?>(null) }
    val pendingDraftEndTimePick = remember { mutableStateOf(false) }
    val showParticipantsSheet = remember { mutableStateOf(false) }
    val participantsDraft = remember { mutableStateOf(0) }
    val participantsDraftText = remember { mutableStateOf("") }
    val customMaxParticipantsText = remember { mutableStateOf("") }
    val showTypeSheet = remember { mutableStateOf(false) }
    val showDraftTypeSheet = remember { mutableStateOf(false) }
    val showDraftContentSheet = remember { mutableStateOf(false) }
    val showDraftRegistrationSheet = remember { mutableStateOf(false) }
    val showProcessEditor = remember { mutableStateOf(false) }
    // The media type starts as Video only when an initial video URI was given.
    val selectedMediaType = remember { mutableStateOf(if (initialVideoUri != null) ActivityMediaType.Video else ActivityMediaType.None) }
    val contentTitleDraft = remember { mutableStateOf("") }
    val contentDescriptionDraft = remember { mutableStateOf("") }
    val mediaEpoch = remember { mutableStateOf(0) }
    val participantsCountDraft = remember { mutableStateOf("") }
    val voiceInput = remember { mutableStateOf(initialDraftText) }
    val isRecordingVoice = remember { mutableStateOf(false) }
    val isRecognizingVoice = remember { mutableStateOf(false) }
    val registrationRequirementOptions = remember { mutableStateOf(emptyList<String>()) }
    val descriptionOptions = remember { mutableStateOf(emptyList<String>()) }
    val feeDescriptionOptions = remember { mutableStateOf(listOf("免费", "AA制", "费用自理", "先到先得", "报名后审核")) }
    // The loaded tags feed the label lookup and the type sheets.
    val tags = viewModel.tags.collectAsState()
    val videoUploadState = videoViewModel.uploadState.collectAsState()

    val participantsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val typeSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val draftTypeSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val draftContentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val draftTimeLocationSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val draftRegistrationSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // 上传选中的图片，上传完成后追加到图片列表
    fun uploadImages(uris: List<Uri>) {
        // An empty list, such as a cancelled picker, does nothing.
        if (uris.isEmpty()) return
        // The whole batch is marked as uploading at once, so the form can show every pending image
        // right away.
        uploadingImages.value = uploadingImages.value + uris
        coroutineScope.launch {
            // Uploads run one after another in a single coroutine, so URLs are appended in pick
            // order; a failure shows a toast and skips that image.
            uris.forEach { uri ->
                when (val result = uploadManager.uploadImageFromUri(context, uri)) {
                    is UploadResult.Success -> images.value = images.value + result.url
                    is UploadResult.Error -> CustomToast.failure(context, result.message)
                }
                // Each URI leaves the uploading list whether it succeeded or failed.
                uploadingImages.value = uploadingImages.value - uri
            }
            // The counter rises once per batch; for example, three picks with one failure add two
            // URLs and raise the counter by one.
            mediaEpoch.value++
        }
    }

    // GetMultipleContents returns every chosen URI, and the upload helper ignores an empty result.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uploadImages(uris)
    }
    val mapPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // Only an OK result that carries data is applied; a cancelled pick keeps the previous
        // location.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra falls back to the default coordinate.
            locationLatitude.value = data.getDoubleExtra(AmapPlacePickerActivity.EXTRA_LATITUDE, activityDefaultLatitude)
            locationLongitude.value = data.getDoubleExtra(AmapPlacePickerActivity.EXTRA_LONGITUDE, activityDefaultLongitude)
            locationName.value = data.getStringExtra(AmapPlacePickerActivity.EXTRA_NAME).orEmpty()
            locationAddress.value = data.getStringExtra(AmapPlacePickerActivity.EXTRA_ADDRESS).orEmpty()
            detailAddress.value = data.getStringExtra(AmapPlacePickerActivity.EXTRA_DETAIL_ADDRESS).orEmpty()
            // A fresh map pick clears the common-location selection and the backend id hint, so
            // the new place is not tied to an older saved location.
            selectedCommonLocationId.value = ""
            backendLocationIdHint.value = ""
        }
    }

    // Saved across recreation and navigation; since an effect keyed on Unit reruns whenever the
    // screen re-enters composition, this flag is what prevents a second run.
    val formStarted = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // 从预览或常用地址返回时表单已保留，不再上传图片、解析地点
        if (formStarted.value) return@LaunchedEffect
        // The flag is set before any work starts, so an effect cancelled part-way is not started
        // again.
        formStarted.value = true
        uploadImages(initialImageUris)
        // The initial video goes to the shared video view model, which handles it together with
        // any later video picks.
        initialVideoUri?.let { videoViewModel.onVideoSelected(it, context) }
        // AI 草稿带来的地点线索，解析后写入表单
        val hint = payload?.let { mergeAiFilledPayloadToActivityLocationHint(it, null) }
        // Only drafts that carry a location hint trigger the refresh and venue resolution; the
        // common locations are refreshed first, so the resolver receives the current list.
        if (hint != null) {
            refreshCommonLocations(context, commonLocations)
            resolveAndApplyAiLocationHint(
                context, locationName, locationAddress, detailAddress, locationLatitude, locationLongitude,
                selectedCommonLocationId, backendLocationIdHint, addressCategoryDraft, isResolvingAiVenue, commonLocations, hint
            )
        }
    }
    // 从常用地址管理页返回时重新打开时间地点面板
    LaunchedEffect(parentBackStackEntry) {
        // Without a parent entry there is no signal to watch, and the effect ends.
        val handle = parentBackStackEntry?.savedStateHandle ?: return@LaunchedEffect
        // The collection lasts as long as the effect, which restarts only when the parent entry
        // changes.
        handle.getStateFlow("reopen_time_location_sheet", false).collect { reopen ->
            if (reopen) {
                // The flag is reset before the sheet opens, so the same signal cannot reopen the
                // sheet a second time.
                handle["reopen_time_location_sheet"] = false
                refreshCommonLocations(context, commonLocations)
                showDraftTimeLocationSheet.value = true
            }
        }
    }

    // The editor starts from resolveActivityFlowSteps, so steps are derived from start time, end
    // time and title when no process text exists yet; saving stores the encoded text and marks it
    // as edited.
    if (showProcessEditor.value) {
        EditActivityProcessScreen(
            initialSteps = resolveActivityFlowSteps(processDescription.value, startTime.value, endTime.value, title.value)
                .map { it.toActivityProcessStep() },
            onBack = { showProcessEditor.value = false },
            onSave = { steps ->
                processDescription.value = encodeProcessDescription(steps)
                processDescriptionEdited.value = true
                showProcessEditor.value = false
            }
        )
        // Returning here skips the Scaffold, so no bar, sheet or dialog is composed while the
        // editor is open.
        return
    }

    // The steps are recomputed on each recomposition from the same four inputs the editor uses.
    val activityFlowSteps = resolveActivityFlowSteps(processDescription.value, startTime.value, endTime.value, title.value)
    val orange = Color(0xFFFF9B42)
    // Built on each recomposition but used only outside draft review, as the plain form's preview
    // and publish bar.
    val bottomBarContent = PublishBottomBarContent(
        bottomBarBottomPadding = 12f,
        lightOrange = orange,
        title = title,
        description = description,
        startTime = startTime,
        endTime = endTime,
        deadlineTime = deadlineTime,
        locationAddress = locationAddress,
        detailAddress = detailAddress,
        maxParticipants = maxParticipants,
        activityType = activityType,
        tagId = tagId,
        customActivityTypeText = customActivityTypeText,
        isCustomActivityType = isCustomActivityType,
        images = images,
        registrationRequirements = registrationRequirements,
        feeDescription = feeDescription,
        notes = notes,
        processDescription = processDescription,
        onPreview = onOpenActivityPreview,
        locationName = locationName,
        locationLatitude = locationLatitude,
        locationLongitude = locationLongitude,
        viewModel = viewModel,
        // Reading the upload state here recomposes the bar as a camera video's upload moves on.
        isUploadingVideo = videoUploadState.value.let { videoViewModel.isVideoUploading() },
        videoViewModel = videoViewModel,
        context = context,
        onNavigate = onNavigate,
        uploadingImages = uploadingImages,
        showLocationRequiredDialog = showLocationRequiredDialog,
        publishedActivityId = publishedActivityId,
        showPublishSuccessDialog = showPublishSuccessDialog,
        orange = orange,
    )
    // In draft review, the title and bottom bar switch to the review versions, whose preview and
    // publish buttons call openActivityPreview and submitActivityPublish with this screen's state;
    // PublishActivityFormContent returns a composable that takes the inner padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (showDraftReview.value) "确认活动信息" else "发布活动", fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        },
        bottomBar = {
            if (showDraftReview.value) PublishActivityDraftReviewBottomBar(
                bottomPadding = 12.dp,
                isPublishing = viewModel.isLoading,
                onPreview = {
                    openActivityPreview(
                        onOpenActivityPreview, title, description, startTime, endTime, deadlineTime, locationAddress, detailAddress,
                        maxParticipants, activityType, tagId, customActivityTypeText, isCustomActivityType, images,
                        registrationRequirements, feeDescription, notes, processDescription, locationName, locationLatitude, locationLongitude
                    )
                },
                onPublish = {
                    submitActivityPublish(
                        context, viewModel, title, description, tagId, startTime, endTime, locationLatitude, locationLongitude, locationName,
                        locationAddress, detailAddress, showLocationRequiredDialog, images, registrationRequirements, feeDescription, notes,
                        processDescription, isCustomActivityType, customActivityTypeText, maxParticipants, deadlineTime, publishedActivityId,
                        showPublishSuccessDialog, onNavigate, videoViewModel
                    )
                }
            ) else bottomBarContent()
        },
        containerColor = Color(0xFFF7F7F7)
    ) { innerPadding ->
        PublishActivityFormContent(
            onReturnHome = onExitPublishFlowToHome,
            onViewActivityDetail = onPublished,
            showDraftReview = showDraftReview,
            mapPickerLauncher = mapPickerLauncher,
            context = context,
            notes = notes,
            startTime = startTime,
            endTime = endTime,
            deadlineTime = deadlineTime,
            showParticipantsSheet = showParticipantsSheet,
            participantsSheetState = participantsSheetState,
            showTypeSheet = showTypeSheet,
            isCustomActivityType = isCustomActivityType,
            customActivityTypeText = customActivityTypeText,
            typeSheetState = typeSheetState,
            draftTypeSheetState = draftTypeSheetState,
            draftContentSheetState = draftContentSheetState,
            selectedCommonLocationId = selectedCommonLocationId,
            backendLocationIdHint = backendLocationIdHint,
            locationName = locationName,
            locationAddress = locationAddress,
            detailAddress = detailAddress,
            locationLatitude = locationLatitude,
            locationLongitude = locationLongitude,
            draftTimeLocationSheetState = draftTimeLocationSheetState,
            draftRegistrationSheetState = draftRegistrationSheetState,
            viewModel = viewModel,
            showPublishSuccessDialog = showPublishSuccessDialog,
            publishedActivityId = publishedActivityId,
            showLocationRequiredDialog = showLocationRequiredDialog,
            showDraftTimeLocationSheet = showDraftTimeLocationSheet,
            showNotesDialog = showNotesDialog,
            notesOptions = notesOptions,
            notesSelected = notesSelected,
            notesOther = notesOther,
            activeDateTimeField = activeDateTimeField,
            pendingDraftEndTimePick = pendingDraftEndTimePick,
            participantsDraft = participantsDraft,
            participantsDraftText = participantsDraftText,
            maxParticipants = maxParticipants,
            customMaxParticipantsText = customMaxParticipantsText,
            tags = tags,
            activityType = activityType,
            tagId = tagId,
            showDraftTypeSheet = showDraftTypeSheet,
            showDraftContentSheet = showDraftContentSheet,
            selectedMediaType = selectedMediaType,
            videoViewModel = videoViewModel,
            imagePickerLauncher = imagePickerLauncher,
            images = images,
            aiTemplateImageUrls = aiTemplateImageUrls,
            title = title,
            description = description,
            contentTitleDraft = contentTitleDraft,
            contentDescriptionDraft = contentDescriptionDraft,
            mediaEpoch = mediaEpoch,
            commonLocations = commonLocations,
            addressCategoryDraft = addressCategoryDraft,
            onNavigate = onNavigate,
            showDraftRegistrationSheet = showDraftRegistrationSheet,
            feeDescription = feeDescription,
            feeStr = feeStr,
            participantsCountDraft = participantsCountDraft,
            aiDraftFilled = aiDraftFilled,
            isResolvingAiVenue = isResolvingAiVenue,
            activityFlowSteps = activityFlowSteps,
            registrationRequirements = registrationRequirements,
            showProcessEditor = showProcessEditor,
            voiceInput = voiceInput,
            permissionRequester = permissionRequester,
            voiceRecorder = voiceRecorder,
            coroutineScope = coroutineScope,
            processDescription = processDescription,
            processDescriptionEdited = processDescriptionEdited,
            participantsInfo = participantsInfo,
            isRecordingVoice = isRecordingVoice,
            isRecognizingVoice = isRecognizingVoice,
            registrationRequirementOptions = registrationRequirementOptions,
            descriptionOptions = descriptionOptions,
            feeDescriptionOptions = feeDescriptionOptions,
        )(innerPadding)
    }
}
