package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.utils.CustomToast

/**
 * 帖子 / 动态详情（topic_post）：正文、评论列表与底部评论输入。
 * contentType 为 moment / dynamic 时按动态处理（只用会话缓存渲染正文，见 [TopicDetailViewModel.loadPostDetail]）。
 * openComments 为 true 时打开后滚到评论区；highlightCommentId 对应的评论高亮显示。点评论可回复该评论。
 */
@Composable
fun TopicPostScreen(
    topicId: String,
    contentType: String = "topic",
    onBackClick: () -> Unit = {},
    navigateAction: (String) -> Unit = {},
    openComments: Boolean = false,
    highlightCommentId: String? = null,
) {
    val viewModel: TopicDetailViewModel = viewModel()
    val context = LocalContext.current
    val topicDetail by viewModel.topicDetail.collectAsState()
    val comments by viewModel.comments.collectAsState()
    val commentTotal by viewModel.commentTotal.collectAsState()
    val isSubmitting by viewModel.isSubmitting.collectAsState()
    val error by viewModel.error.collectAsState()
    val listState = rememberLazyListState()
    var commentText by remember { mutableStateOf("") }
    var replyToCommentId by remember { mutableStateOf<String?>(null) }
    var replyToCommentName by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(topicId, contentType) {
        viewModel.loadPostDetail(topicId, contentType)
    }
    // 详情到达后再滚到评论区（第 0 项为正文）
    LaunchedEffect(openComments, topicDetail != null) {
        if (openComments && topicDetail != null) listState.scrollToItem(1)
    }
    LaunchedEffect(error) {
        error?.let { CustomToast.failure(context, it) }
    }

    Scaffold(
        topBar = { CommonNavBar(if (viewModel.isMomentDetail()) "动态详情" else "帖子详情", onBackClick) },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(replyToCommentName?.let { "回复 $it" } ?: "说点什么吧") },
                    singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                TextButton(
                    enabled = !isSubmitting,
                    onClick = {
                        // 发送成功后清空输入与回复对象；内容为空时由 ViewModel 给出提示
                        viewModel.createTopicComment(
                            topicId = topicId,
                            content = commentText,
                            parentCommentId = replyToCommentId
                        ) {
                            commentText = ""
                            replyToCommentId = null
                            replyToCommentName = null
                        }
                    }
                ) { Text("发送", color = GalaAccent) }
            }
        },
        containerColor = Color.White
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 16.dp)
        ) {
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    val detail = topicDetail
                    if (detail != null) {
                        val author = detail.author?.nickname ?: detail.author_name
                        if (!author.isNullOrBlank()) {
                            Text(author, color = Color(0xFF666666), fontSize = 13.sp)
                            Spacer(Modifier.padding(top = 6.dp))
                        }
                        if (detail.title.isNotBlank()) {
                            Text(detail.title, color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(detail.content, color = Color(0xFF333333), fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
            item {
                Text(
                    text = "评论 $commentTotal",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color(0xFF1A1A1A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            if (comments.isEmpty()) {
                item {
                    Text(
                        text = "暂无评论，快来抢沙发吧",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        color = Color(0xFF999999),
                        fontSize = 12.sp
                    )
                }
            } else {
                items(comments, key = { it.comment_id }) { comment ->
                    val name = comment.nickname ?: comment.user_name ?: "用户"
                    // 与其他详情页一致：空的高亮 id 不高亮任何一行
                    val highlighted = !highlightCommentId.isNullOrBlank() && comment.comment_id == highlightCommentId
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (highlighted) Color(0xFFFFF7F0) else Color.White)
                            .clickable {
                                replyToCommentId = comment.comment_id
                                replyToCommentName = name
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(name, color = Color(0xFF666666), fontSize = 13.sp)
                        Text(comment.content, color = Color(0xFF333333), fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
