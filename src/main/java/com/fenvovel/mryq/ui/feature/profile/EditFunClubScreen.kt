/*
 * Lets a user edit a club's name and description. The ViewModel loads the current details from
 * ClubRemoteRepository into Compose state, and the screen binds text fields to that state. Saving
 * sends the name, the description and the unchanged cover image back. A failed load records an
 * error that blocks every later save until a load succeeds. Save results reach the screen through
 * a callback that shows a toast and, on success, calls onSave.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.data.repository.ClubRemoteRepository
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.LoadingScreen
import com.fenvovel.mryq.utils.CustomToast
import kotlinx.coroutines.launch

/**
 * 编辑俱乐部 ViewModel：读入现有名称、简介和封面，保存时三项一起提交（updateClub 每次都发全部字段）。
 */
class EditFunClubViewModel : ViewModel() {
    /**
     * Each ViewModel instance creates its own repository.
     */
    private val repository = ClubRemoteRepository()

    /**
     * name and description have public setters so the text fields write to them directly. The
     * other state fields can only be changed inside the ViewModel.
     */
    var name by mutableStateOf("")
    var description by mutableStateOf("")
    /**
     * No UI edits this field. It holds the loaded value, or "" if the club had none, only so save
     * can resend it.
     */
    var coverImage by mutableStateOf("")
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSaving by mutableStateOf(false)
        private set
    /**
     * This is a plain var and not Compose state, because nothing displays it; only save reads it.
     */
    private var loadError: String? = null

    fun load(clubId: String) {
        viewModelScope.launch {
            // While this flag is true, the screen replaces the form with LoadingScreen.
            isLoading = true
            when (val result = repository.getClubDetail(clubId)) {
                is NetworkResult.Success -> {
                    val club = result.data.club
                    name = club.name
                    // Null description and cover become "", so the fields never hold null.
                    description = club.description.orEmpty()
                    coverImage = club.cover_image.orEmpty()
                    loadError = null
                }
                is NetworkResult.Error -> loadError = result.exception.message ?: "加载失败"
            }
            // The flag is reset after both branches, so the loading screen also ends after an
            // error. In that case the fields keep their earlier values, which are empty on a first
            // load.
            isLoading = false
        }
    }

    /** 名称必填；结果经 onResult 回给页面。 */
    fun save(clubId: String, onResult: (Boolean, String) -> Unit) {
        // The blank check runs on the untrimmed text, so "   " is rejected here, before any
        // request.
        if (name.isBlank()) {
            onResult(false, "请输入俱乐部名称")
            return
        }
        // Saving is refused while the last load failed, so a form that never received the club's
        // data cannot overwrite it.
        loadError?.let {
            onResult(false, it)
            return
        }
        // The flag is set before the coroutine starts, so the button disables at once and a second
        // tap cannot start another request.
        isSaving = true
        viewModelScope.launch {
            // Only name and description are trimmed. For example, "  Run Club " is sent as "Run
            // Club", while coverImage goes out exactly as it was loaded.
            when (val result = repository.updateClub(clubId, name.trim(), description.trim(), coverImage)) {
                is NetworkResult.Success -> onResult(true, "保存成功")
                is NetworkResult.Error -> onResult(false, result.exception.message ?: "保存失败")
            }
            // The flag is cleared after the callback in both branches, which re-enables the
            // button.
            isSaving = false
        }
    }
}

/**
 * viewModel() scopes the instance to the nearest ViewModelStoreOwner, so edits survive
 * recomposition.
 */
@Composable
fun EditFunClubScreen(
    clubId: String,
    onBack: () -> Unit = {},
    onSave: () -> Unit = {}
) {
    val viewModel: EditFunClubViewModel = viewModel()
    val context = LocalContext.current
    // This effect is keyed on clubId, so it reloads when the id changes. An empty id skips loading
    // and leaves the form blank.
    LaunchedEffect(clubId) {
        if (clubId.isNotEmpty()) viewModel.load(clubId)
    }
    Scaffold(
        topBar = { CommonNavBar("编辑俱乐部", onBack) },
        containerColor = Color(0xFFF9F9F9)
    ) { paddingValues ->
        if (viewModel.isLoading) {
            LoadingScreen(Modifier.padding(paddingValues))
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The field reads from and writes to ViewModel state, so typed text persists
                // across recompositions.
                OutlinedTextField(
                    value = viewModel.name,
                    onValueChange = { viewModel.name = it },
                    label = { Text("俱乐部名称") },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = viewModel.description,
                    onValueChange = { viewModel.description = it },
                    label = { Text("俱乐部简介") },
                    modifier = Modifier.fillMaxWidth()
                )
                // On failure a warning toast is shown and the user stays on the screen. Only
                // success reaches onSave.
                Button(
                    onClick = {
                        viewModel.save(clubId) { ok, msg ->
                            if (ok) {
                                CustomToast.success(context, msg)
                                // onSave runs after the success toast has been requested.
                                onSave()
                            } else {
                                CustomToast.warning(context, msg)
                            }
                        }
                    },
                    enabled = !viewModel.isSaving,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("保存")
                }
            }
        }
    }
}
