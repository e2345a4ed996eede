package com.fenvovel.mryq.ui.feature.profile

/** 签到奖励；dayIndex: 天序号，points: 该档位积分 */
private data class SignInReward(val dayIndex: Int, val points: Int)
