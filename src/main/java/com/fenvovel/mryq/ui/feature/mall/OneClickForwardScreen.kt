/*
 * Shows the product's image and an editable share text, and copies the current text to the system
 * clipboard when the button is pressed. The product is looked up by id in MallProducts. A missing
 * id leaves the text empty, hides the button bar and shows a not-found message. The text state is
 * keyed on productId, so the same screen shown for another product starts over from that product's
 * generated text rather than keeping earlier edits.
 */
package com.fenvovel.mryq.ui.feature.mall

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.utils.CustomToast

/**
 * 一键转发：商品图与可编辑的转发文案，“一键转发”把文案复制到剪贴板。
 */
@Composable
fun OneClickForwardScreen(
    onBack: () -> Unit = {},
    productId: Int = 0
) {
    // The context is captured during composition so the click handler can reach the clipboard
    // service and the toast.
    val context = LocalContext.current
    val product = MallProducts.firstOrNull { it.id == productId }
    // The default text puts the badge label in brackets before the name. For product 3, it is
    // "【黄金】精工潮鞋，好物推荐给你！". When no product matches, orEmpty turns the null into an empty string.
    var copy by remember(productId) { mutableStateOf(product?.let { "【${it.badgeType.label()}】${it.name}，好物推荐给你！" }.orEmpty()) }

    Scaffold(
        containerColor = Color(0xFFF9F9F9),
        topBar = { MallTitleBar("一键转发", onBack) },
        bottomBar = {
            if (product != null) {
                Box(modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(16.dp, 10.dp)) {
                    // The click reads copy when the button is pressed, so any edits made in the
                    // text field are what gets copied. "forward" is only the clip's label; the
                    // clipboard text is copy. After copying, CustomToast.success is called with a
                    // confirmation text.
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("forward", copy))
                            CustomToast.success(context, "转发文案已复制")
                        },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Orange),
                    ) { Text("一键转发", color = Color.White, fontSize = 16.sp) }
                }
            }
        }
    ) { padding ->
        if (product == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("商品不存在", color = MallTextSecondary, fontSize = 14.sp)
            }
        } else {
            // The scaffold padding is applied before the extra 16dp inset and before
            // verticalScroll, so the inset scrolls with the content while the bars stay clear.
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
                Image(
                    painter = painterResource(product.imageRes),
                    contentDescription = product.name,
                    modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text("转发文案", color = MallTextPrimary, fontSize = 15.sp)
                Spacer(modifier = Modifier.height(8.dp))
                // Every edit writes straight back to copy, which the forward button reads. The
                // field has a fixed height of 140dp whatever the text length.
                OutlinedTextField(
                    value = copy,
                    onValueChange = { copy = it },
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                )
            }
        }
    }
}
