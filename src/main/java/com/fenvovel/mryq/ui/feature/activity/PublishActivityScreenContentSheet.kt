/*
 * Builds the sheet for editing a draft's content from shared state holders and passes it on to
 * DraftEditContentSheetContent with remembered callbacks. Typing goes only into the separate draft
 * title and description holders. Submitting copies the trimmed drafts into title and description
 * and then closes the sheet. Removing an image rewrites images and then calls
 * syncAiTemplateImageUrls with both list holders. Adding images is handed to
 * openActivityImagePicker together with the launcher and mediaEpoch.
 */
package com.fenvovel.mryq.ui.feature.activity

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenvovel.mryq.ui.feature.publish.ReleaseProgramViewModel

/**
 * Bottom sheet content for editing the title, description and images of a draft.
 */
@Composable
internal fun ColumnScope.PublishActivityScreenContentSheet(
    selectedMediaType: MutableState<ActivityMediaType>,
    videoViewModel: ReleaseProgramViewModel,
    imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    images: MutableState<List<String>>,
    aiTemplateImageUrls: MutableState<List<String>>,
    title: MutableState<String>,
    description: MutableState<String>,
    contentTitleDraft: MutableState<String>,
    contentDescriptionDraft: MutableState<String>,
    mediaEpoch: MutableState<Int>,
    showDraftContentSheet: MutableState<Boolean>,
) {
    val draftContentTitle = contentTitleDraft.value
    val draftContentDescription = contentDescriptionDraft.value
    val draftImages = images.value
    // Converted to a set, so duplicate URLs in the list collapse to one entry.
    val draftAiTemplateSet = aiTemplateImageUrls.value.toSet()
    // With no keys, this lambda is created once and keeps writing to the contentTitleDraft holder
    // captured at first composition.
    val onContentTitleDraftChange = remember {
        { it: String ->
            contentTitleDraft.value = it
        }
    }
    val onContentDescriptionDraftChange = remember {
        { it: String ->
            contentDescriptionDraft.value = it
        }
    }
    // mediaEpoch is not a key, so the lambda uses the holder captured when these three keys last
    // changed.
    val onAddImages = remember(selectedMediaType, videoViewModel, imagePickerLauncher) {
        {
            openActivityImagePicker(
                videoViewModel,
                imagePickerLauncher,
                selectedMediaType,
                mediaEpoch,
            )
        }
    }
    // filterNot drops every entry equal to url, so duplicates are removed together; an unknown url
    // yields an equal but new list.
    val onRemoveImage = remember(images, aiTemplateImageUrls) {
        { url: String ->
            val next = images.value.filterNot { it == url }
            images.value = next
            // Runs after images is assigned, so the sync sees the list without the removed URL.
            syncAiTemplateImageUrls(images, aiTemplateImageUrls)
        }
    }
    // Commits the trimmed drafts to the real title and description, then closes the sheet.
    val onSubmit = remember(title, description) {
        {
            // Trimming happens only on submit, so the draft keeps spaces while typing; for
            // example, "  Run  " is stored as "Run".
            val trimmedTitle = contentTitleDraft.value.trim()
            title.value = trimmedTitle
            val trimmedDesc = contentDescriptionDraft.value.trim()
            description.value = trimmedDesc
            // The sheet is hidden last, after both title and description have been written.
            showDraftContentSheet.value = false
        }
    }
    DraftEditContentSheetContent(
        contentTitle = draftContentTitle,
        contentDescription = draftContentDescription,
        images = draftImages,
        aiTemplateImageUrls = draftAiTemplateSet,
        onContentTitleDraftChange = onContentTitleDraftChange,
        onContentDescriptionDraftChange = onContentDescriptionDraftChange,
        onAddImages = onAddImages,
        onRemoveImage = onRemoveImage,
        onSubmit = onSubmit,
    )
}
