package com.fenvovel.mryq.ui.feature.message

import android.content.Context
import android.net.Uri
import com.fenvovel.mryq.ui.feature.activity.uriToFile
import java.io.File

private class GroupChatFileResolver(
    private val uri: Uri,
    private val context: Context
) {
    /**
     * Delegates to uriToFile. Nothing is caught here, so anything it throws reaches the caller.
     */
    private suspend operator fun invoke(): File? = uriToFile(uri, context)
}
