package com.galrelin.elder.data.repo

import android.util.Log
import com.galrelin.elder.data.api.ElderApi
import com.galrelin.elder.data.api.request.LocationReportReq
import com.galrelin.elder.data.api.request.SosReq
import com.galrelin.elder.data.api.unwrap
import com.galrelin.elder.data.model.LocPoint
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * 位置与 SOS 仓库。
 *
 * 上报容错：网络/接口失败仅记录日志、静默丢弃，不向调用方抛异常。
 *
 * @param api Retrofit 接口
 * @param prefsFlow DataStore 偏好 Flow；单参构造时为空 Flow
 */
class LocationRepo(
    private val api: ElderApi,
    private val prefsFlow: Flow<Preferences>,
) {

    /**
     * Without a preferences source the flow is empty; it completes at once and emits nothing.
     */
    constructor(api: ElderApi) : this(api, emptyFlow())

    /**
     * 上报一批位置点。成功返回 true，失败返回 false（已内吞日志）。
     *
     * @param points 位置点列表；空列表直接返回 false，不发请求
     * @param elderId 目标老人 id
     * @param battery 可选电量
     * @param lastActiveAt 可选最近活跃时间
     */
    suspend fun report(
        points: List<LocPoint>,
        elderId: Long,
        battery: Int? = null,
        lastActiveAt: String? = null
    ): Boolean {
        // An empty batch returns false without a request, so callers cannot tell it from a failed
        // upload.
        if (points.isEmpty()) return false
        return runCatching {
            // true is reached only if unwrap returns; anything thrown here yields false.
            api.report(LocationReportReq(elderId, points, battery, lastActiveAt)).unwrap()
            true
        }.onFailure { error -> Log.e(TAG, "定位上报失败", error) }
            .getOrDefault(false)
    }

    /**
     * 上报 SOS。失败时仅记录日志，不抛异常。
     *
     * @param elderId 目标老人 id，必填
     * @param lat 纬度
     * @param lng 经度
     * @param note 可选备注
     * @return 是否上报成功
     */
    suspend fun sos(elderId: Long, lat: Double, lng: Double, note: String = ""): Boolean {
        return runCatching { api.sos(SosReq(elderId, lat, lng, note)).unwrap() }
            .onFailure { error -> Log.e(TAG, "SOS 上报失败", error) }
            .isSuccess
    }

    companion object {
        private const val TAG = "LocationRepo"
    }
}
