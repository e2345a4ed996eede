/*
 * Draws one entry of a friends-circle interaction list as a clickable white row. On the left sits
 * the sender's avatar, then a styled name-and-action line, then either a red heart for LIKE items
 * or the item's text content. On the right sits a column with the time and a small post thumbnail.
 * Both images fall back to placeholder resources when their URL is null or blank, and the same
 * resources act as loading and error images.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders

/**
 * The tap handler takes no arguments, so the caller must capture which item was tapped when
 * building the lambda.
 */
@Composable
fun FriendsCircleInteractionCard(
    item: FriendsCircleInteractionItem,
    onClick: () -> Unit
) {
    // Padding comes after clickable in the modifier chain, so the tap target covers the full
    // padded row rather than just the inner content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(Color.White)
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives this group all width the right-hand column leaves free. The 8dp end
        // padding keeps the label text from running into the time column.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A null or blank avatar URL is replaced by the placeholder resource id, so the image
            // slot is always filled.
            AsyncImage(
                model = item.avatar?.takeIf { it.isNotBlank() } ?: DefaultImagePlaceholders.avatar,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape),
                placeholder = painterResource(id = DefaultImagePlaceholders.avatar),
                error = painterResource(id = DefaultImagePlaceholders.avatar),
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.width(12.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A blank nickname drops both the bold span and its trailing space. For example,
                // nickname "" with actionLabel "liked" renders only a gray "liked", while "Ann"
                // renders a bold "Ann" followed by a gray "liked".
                val annotated = buildAnnotatedString {
                    if (item.nickname.isNotBlank()) {
                        withStyle(
                            SpanStyle(
                                color = Color(0xFF333333),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append(item.nickname)
                        }
                        append(" ")
                    }
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF999999),
                            fontSize = 13.sp
                        )
                    ) {
                        append(item.actionLabel)
                    }
                }
                // Nickname and action share one Text, so the two-line limit and ellipsis apply to
                // their combined length.
                Text(
                    text = annotated,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                Spacer(modifier = Modifier.height(6.dp))

                // LIKE items show only the heart and ignore content. Every other type shows
                // content only when it is non-null and non-blank; otherwise the area under the 6dp
                // spacer stays empty.
                when (item.type) {
                    FriendsCircleInteractionType.LIKE -> {
                        androidx.compose.material3.Icon(
                            imageVector = androidx.compose.material.icons.Icons.Default.Favorite,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFFFF3B30)
                        )
                    }
                    else -> {
                        val t = item.content
                        if (!t.isNullOrBlank()) {
                            Text(
                                text = t,
                                color = Color(0xFF333333),
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            }
        }

        // This column has no weight, so it keeps the width of its content, and the weighted left
        // group takes the rest.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // The time is held to one line with an ellipsis, so an overlong value is cut off
            // instead of growing the row's height.
            Text(
                text = item.time,
                color = Color(0xFF999999),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Spacer(modifier = Modifier.height(6.dp))

            // The thumbnail follows the same fallback rule as the avatar but uses the cover
            // placeholder, clipped to a 31dp square with rounded corners.
            AsyncImage(
                model = item.postThumbnail?.takeIf { it.isNotBlank() } ?: DefaultImagePlaceholders.cover,
                contentDescription = null,
                modifier = Modifier
                    .size(31.dp)
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = painterResource(id = DefaultImagePlaceholders.cover),
                error = painterResource(id = DefaultImagePlaceholders.cover),
                contentScale = ContentScale.Crop
            )
        }
    }
}
