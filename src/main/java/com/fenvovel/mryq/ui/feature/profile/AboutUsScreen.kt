/*
 * Renders a static About page in Compose: a top bar with a back icon and a centred title, then a
 * scrolling white panel of intro text, value bullets and a tappable customer-service phone line.
 * Each bullet comes from ValueItem, which puts a bold lead-in and plain body text into one styled
 * Text. Going back is left to the caller through onBack. The phone text comes from
 * formatCustomerServicePhone, and a tap on it calls the Context extension
 * dialCustomerServicePhone.
 */
package com.fenvovel.mryq.ui.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.mryq.R
import com.fenvovel.mryq.ui.components.CommonHeader

@Composable
fun AboutUsScreen(onBack: () -> Unit = {}) {
    // The context is read during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current

    Scaffold(
        topBar = {
            CommonHeader {
                // A Box lets the icon sit at the start and the title at the centre on their own,
                // so the title stays centred across the full width whatever the icon's size.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 10.dp)
                ) {
                    // With a null contentDescription, screen readers get no label for this back
                    // button.
                    Image(
                        painter = painterResource(id = R.drawable.back_left),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.CenterStart)
                            .clickable(
                                onClick = { onBack() }
                            ),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = "关于我们",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        containerColor = Color(0xFFF9F9F9)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.White)
                .padding(16.dp)
        ) {
            // All content sits in one item, so the list measures and scrolls it as a single block.
            // The modifier order above applies the Scaffold padding first, then the white
            // background, then 16dp of inner padding, so the white panel starts below the top bar
            // and the text is inset within it.
            item {
                Text(
                    text = "关于我们：“问伴”——开启银发族的精彩“第二春”",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "“问伴”是专为50+中老年群体打造的一站式综合性兴趣社交生态平台。我们深刻理解退休生活的新需求，致力于通过科技与人文关怀的结合，让每一位用户都能在这里找到归属感、获得新知识、享受健康与乐趣，甚至创造新的价值，真正开启人生的“第二春”。\n\n作为一个集社交互动、兴趣学习、健康管理、娱乐游戏、电商购物于一体的平台，“问伴”从六大核心价值出发，全方位丰富您的退休生活：",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Color(0xFF666666),
                    fontSize = 15.sp,
                    lineHeight = 24.sp
                )

                ValueItem(
                    emoji = "📖",
                    title = "学习价值",
                    content = "提供书法、绘画、烹饪等丰富多样的兴趣课程，让学习永无止境，持续保持大脑活跃。"
                )
                ValueItem(
                    emoji = "👥",
                    title = "社交价值",
                    content = "通过兴趣标签精准匹配，助您轻松找到志同道合的朋友，建立新的社交圈，有效缓解孤独感。"
                )
                ValueItem(
                    emoji = "❤️",
                    title = "健康价值",
                    content = "支持健康数据监测与记录，提供用药提醒等贴心功能，助您养成良好的生活习惯，守护身心健康。"
                )
                ValueItem(
                    emoji = "🎉",
                    title = "娱乐价值",
                    content = "内置多种休闲小游戏，并定期举办线上线下活动，让您的生活充满欢声笑语。"
                )

                Spacer(modifier = Modifier.height(24.dp))
                // clickable comes before padding in the chain, so the tap area also covers the 4dp
                // of vertical padding around the number.
                Text(
                    text = "客服电话：${formatCustomerServicePhone()}",
                    modifier = Modifier
                        .clickable(onClick = { context.dialCustomerServicePhone() })
                        .padding(vertical = 4.dp),
                    color = Color(0xFFFD6D03),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "工作日 9:00-18:00，点击号码即可拨打",
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color(0xFF999999),
                    fontSize = 13.sp
                )
            }
        }
    }
}

@Composable
fun ValueItem(emoji: String, title: String, content: String) {
    Text(
        text = buildAnnotatedString {
            // Both spans use 15sp and differ only in colour and weight. For example, "• 📖 学习价值："
            // is bold dark grey and the course text that follows is lighter grey. The 24sp
            // lineHeight on the Text covers both spans, so wrapped lines keep an even spacing.
            withStyle(SpanStyle(color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)) {
                append("• $emoji $title：")
            }
            withStyle(SpanStyle(color = Color(0xFF666666), fontSize = 15.sp)) {
                append(content)
            }
        },
        modifier = Modifier.padding(vertical = 4.dp),
        lineHeight = 24.sp
    )
}

/**
 * showSystemUi draws the status and navigation bars around the preview, so the top bar is shown
 * where it would sit on a device.
 */
@Preview(showSystemUi = true)
@Composable
fun PreviewAboutUsScreen() {
    AboutUsScreen()
}
