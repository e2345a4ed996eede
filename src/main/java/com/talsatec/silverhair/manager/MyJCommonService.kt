/*
 * Subclasses the JPush JCommonService with no overrides, so it inherits all its behavior.
 */
package com.talsatec.silverhair.manager

import cn.jpush.android.service.JCommonService

class MyJCommonService : JCommonService()
