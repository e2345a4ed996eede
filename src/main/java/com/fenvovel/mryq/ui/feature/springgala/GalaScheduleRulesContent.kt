/*
 * Renders a scrolling rules page for a community gala event: a timeline banner image sits above a
 * rounded card with five numbered title-and-body sections, each drawn by GalaRulesSection. The
 * lambda takes PaddingValues so that a host such as a Scaffold can pass in its insets, and all
 * text is given as literals.
 */
package com.fenvovel.mryq.ui.feature.springgala

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import com.fenvovel.mryq.R

/**
 * The incoming padding is applied before verticalScroll, so the scroll viewport sits inside the
 * insets; the Column's own 16dp/12dp padding lies inside the scroll and moves with the content.
 */
val galaScheduleRulesContent: @Composable (PaddingValues) -> Unit = { padding ->
        val modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
        Column(
            modifier = modifier
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                // aspectRatio sets the height to the width divided by 3.0517242, so on a
                // 350dp-wide column the banner is about 115dp tall; FillWidth then scales the
                // drawable to that width.
                Image(
                    painter = painterResource(id = R.drawable.sc_bg),
                    contentDescription = "赛程时间轴",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3.0517242f)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.FillWidth,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Clip comes before background so the card colour is cut to the 12dp corners, and
                // the padding after them insets the sections inside the coloured area.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(color = RulesCardBg)
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    GalaRulesSection(
                        title = "一、活动名称",
                        body = "2027全国社区春晚",
                    )
                    // Each ${"\n"} inserts a line break, so every rule sentence starts on its own
                    // line.
                    GalaRulesSection(
                        title = "二、参与方式",
                        body = "全国问伴APP用户均可报名参加。${"\n"}用户上传符合活动要求的节目作品，即可参与本次活动。${"\n"}节目形式包括唱歌、舞蹈、戏曲、器乐、朗诵、才艺展示等积极健康的内容。",
                    )
                    GalaRulesSection(
                        title = "三、人气互动",
                        body = "用户可邀请亲友为节目点赞、观看和分享。${"\n"}每位用户对同一节目仅可点赞一次。${"\n"}平台将对重复刷量、异常点赞、恶意拉票等行为进行识别和处理，相关数据不计入活动排名。",
                    )
                    GalaRulesSection(
                        title = "四、入围说明",
                        body = "平台将结合节目人气表现和内容质量，评选优秀节目。${"\n"}优秀节目有机会入围全国社区春晚展示名单。${"\n"}最终入围结果以平台公布为准。",
                    )
                    // Only the final section passes isLast = true.
                    GalaRulesSection(
                        title = "五、奖励说明",
                        body = "入围或获奖节目，可获得荣誉证书和纪念礼包。${"\n"}具体奖励内容以活动页面公布为准。",
                        isLast = true,
                    )
                }
                // This comes on top of the outer Column's 12dp bottom padding, so the card ends
                // 28dp above the scroll end.
                Spacer(modifier = Modifier.height(16.dp))
            }
    }
