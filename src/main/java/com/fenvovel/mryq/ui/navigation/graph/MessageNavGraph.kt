/*
 * Registers the message-area destinations on a navigation graph: two fixed demo routes, a group
 * list, and group chat and group member routes that take parameters. Each destination renders one
 * screen and turns its callbacks into calls on the shared NavHostController, so back pops the
 * stack and links push new routes. The group list builds a chat route with Routes.groupChat, and
 * the chat screen builds a members route with Routes.groupMembers, which links list, chat and
 * members in that order.
 */
package com.fenvovel.mryq.ui.navigation.graph

import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import com.fenvovel.mryq.ui.feature.message.GroupChatScreen
import com.fenvovel.mryq.ui.feature.message.GroupListScreen
import com.fenvovel.mryq.ui.feature.message.GroupMembersScreen
import com.fenvovel.mryq.ui.navigation.Routes
import com.fenvovel.mryq.ui.navigation.navigateToUserSpace
import java.net.URLDecoder
import kotlin.text.Charsets

fun NavGraphBuilder.messageGraph(
    navController: NavHostController
) {
    // 聊天页面
    composable(
        route = "chat_demo",
    ) {
        // The trailing lambda gets a route string from the screen and navigates to it unchanged.
        GroupChatScreen(
            onBack = {
                navController.popBackStack()
            },
            onMembersClick = {
                navController.navigate(route = "chat_members_demo")
            }
          ) { route ->
            navController.navigate(route = route)
          }
    }

    composable(
        route = "chat_members_demo"
    ) {
        // The context is read here during composition, because the callback runs later, outside
        // composition, where LocalContext cannot be read.
        val context = LocalContext.current
        GroupMembersScreen(
            onBack = {
                navController.popBackStack()
            },
            onNavigateToUserSpace = {userId ->
                navController.navigateToUserSpace(userId, context)
            }
        )
    }

    composable("group_list") {
        GroupListScreen(
            onBack = { navController.popBackStack() },
            onEnterGroup = { groupId, groupName ->
                navController.navigate(route = Routes.groupChat(groupId, groupName = groupName))
            }
        )
    }

    // The joined and groupName query arguments are optional, so a route such as group_chat/42
    // resolves with joined false and an empty name.
    composable(
        route = "group_chat/{groupId}?joined={joined}&groupName={groupName}",
        arguments = listOf(
            navArgument("groupId") { type = NavType.StringType },
            navArgument("joined") { 
                type = NavType.BoolType
                defaultValue = false
            },
            navArgument("groupName") { 
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        val joined = backStackEntry.arguments?.getBoolean("joined") ?: false
        val groupNameEncoded = backStackEntry.arguments?.getString("groupName").orEmpty()
        // A blank name becomes null and is not decoded; any other value is URL-decoded as UTF-8,
        // so a+b%20c becomes "a b c".
        val groupName = groupNameEncoded.takeIf { it.isNotBlank() }?.let {
            URLDecoder.decode(it, Charsets.UTF_8.name())
        }

        GroupChatScreen(
            groupId = groupId,
            groupName = groupName,
            joined = joined,
            onBack = { navController.popBackStack().let {  } },
            onMembersClick = { navController.navigate(route = Routes.groupMembers(groupId)) },
            onNavigate = { route -> navController.navigate(route) }
        )
    }

    composable(
        route = "group_members/{groupId}",
        arguments = listOf(navArgument("groupId") { type = NavType.StringType })
    ) { backStackEntry ->
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        // The context is captured here for the same reason as in the demo members route.
        val context = LocalContext.current
        GroupMembersScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
            onNavigateToUserSpace = {userId ->
                navController.navigateToUserSpace(userId, context)
            }
        )
    }
}
