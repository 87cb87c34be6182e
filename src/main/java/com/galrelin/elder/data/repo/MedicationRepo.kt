package com.galrelin.elder.data.repo

import android.util.Log
import com.galrelin.elder.data.api.ElderApi
import com.galrelin.elder.data.api.request.ElderTodayResp
import com.galrelin.elder.data.api.request.FeedbackReq
import com.galrelin.elder.data.api.unwrap

/**
 * 用药数据仓库。
 *
 * 包装 [ElderApi] 的服药接口，统一返回值语义并内置降级：
 *  - 网络/接口失败时静默降级（今日服药返回默认值、feedback 返回 false），不抛异常；
 *  - 失败一律记录日志。
 *
 * @param api Retrofit 接口
 */
class MedicationRepo(private val api: ElderApi) {

    /**
     * 拉取今日服药数据。
     *
     * 任何失败都内吞记录，返回默认构造的 [ElderTodayResp]。
     */
    suspend fun elderToday(): ElderTodayResp =
        runCatching {
            // Both a thrown failure and a null result fall back to a default-built ElderTodayResp.
            api.elderToday().unwrap()
        }.onFailure { error ->
            // 拉取失败仅记录，返回默认值
            Log.e(TAG, "拉取今日服药数据失败", error)
        }.getOrNull() ?: ElderTodayResp()

    /**
     * 上报服药反馈。
     * 成功返回 true，失败返回 false（已内吞记录）。
     *
     * @param recordId 记录 id
     * @param planId 服药计划 id，可为 null
     * @param status 上报状态
     * @param scheduledAt 计划服药时间
     */
    suspend fun feedback(
        recordId: Long,
        planId: Long?,
        status: String,
        scheduledAt: String
    ): Boolean {
        // Success means only that unwrap returned; its value is discarded.
        return runCatching {
            // FeedbackReq takes scheduledAt before status, unlike this method's parameters; both
            // are String, so swapping them would still compile.
            api.feedback(
                FeedbackReq(
                    recordId,
                    planId,
                    scheduledAt,
                    status
                )
            ).unwrap()
        }.onFailure { error ->
            Log.e(TAG, "服药反馈上报失败", error)
        }.isSuccess
    }

    companion object {
        private const val TAG = "MedicationRepo"
    }
}
