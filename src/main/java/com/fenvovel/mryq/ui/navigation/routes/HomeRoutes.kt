/*
 * Declares the constant route names for the home screens, agent conversation, camera input,
 * search, the intelligent agent, the mall, orders and one-click forwarding. These are bare names,
 * with no argument placeholders or builder functions.
 */
package com.fenvovel.mryq.ui.navigation.routes

/**
 * 首页相关路由
 */
object HomeRoutes {
    const val HOME = "home"
    const val NEW_HOME = "new_home"
    const val AGENT_CONVERSATION = "agent_conversation"
    /** 摄像头输入页 */
    const val HOME_CAMERA = "home_camera"
    const val SEARCH = "search"
    const val FRIEND_SEARCH = "friend_search"
    
    // 智能体相关路由
    const val INTELLIGENT_AGENT = "intelligent_agent"
    
    // 商城相关路由
    const val MALL_HOME = "mall_home"
    const val MALL_SEARCH = "mall_search"
    const val MALL_PRODUCT_DETAIL = "mall_product_detail"
    const val MY_ORDERS = "my_orders"
    
    // 一键转发相关路由
    const val MALL_ONE_CLICK_FORWARD = "mall_one_click_forward"
    const val MALL_FORWARD_HISTORY = "mall_forward_history"
}
