/*
 * Declares the elder app's backend endpoints as Retrofit suspend functions, each bound to one HTTP
 * path and returning the shared ApiResult envelope. Callers read the payload through unwrap, which
 * throws ApiException on a nonzero code, or through unwrapOrNull. Each path starts with a slash,
 * so Retrofit resolves it from the host root and drops any path on the base URL. Endpoints typed
 * as JsonElement leave their payload untyped.
 */
package com.galrelin.elder.data.api

import com.galrelin.elder.data.api.request.DeviceRegisterReq
import com.galrelin.elder.data.api.request.ElderTodayResp
import com.galrelin.elder.data.api.request.FamilyDetailResp
import com.galrelin.elder.data.api.request.FeedbackReq
import com.galrelin.elder.data.api.request.HeartbeatReq
import com.galrelin.elder.data.api.request.InviteItem
import com.galrelin.elder.data.api.request.LocationReportReq
import com.galrelin.elder.data.api.request.LoginReq
import com.galrelin.elder.data.api.request.LoginResp
import com.galrelin.elder.data.api.request.MyFamilyItem
import com.galrelin.elder.data.api.request.NavAddress
import com.galrelin.elder.data.api.request.NavAddressSaveReq
import com.galrelin.elder.data.api.request.SmsReq
import com.galrelin.elder.data.api.request.SosReq

import kotlinx.serialization.json.JsonElement

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** 老人端 REST 接口。 */
interface ElderApi {

    // ---- 认证 ----
    @POST("/api/auth/sms")
    suspend fun sendSms(@Body req: SmsReq): ApiResult<String>

    /**
     * A failed login comes back as a nonzero code; unwrap turns it into ApiException with the
     * backend msg.
     */
    @POST("/api/auth/login")
    suspend fun login(@Body req: LoginReq): ApiResult<LoginResp>

    // ---- 设备注册/心跳 ----
    @POST("/api/device/register")
    suspend fun registerDevice(@Body req: DeviceRegisterReq): ApiResult<JsonElement>

    /**
     * JsonElement lets any data shape the backend sends decode without a matching class.
     */
    @POST("/api/device/heartbeat")
    suspend fun heartbeat(@Body req: HeartbeatReq): ApiResult<JsonElement>

    // ---- 位置 ----
    @POST("/api/location/report")
    suspend fun report(@Body req: LocationReportReq): ApiResult<JsonElement>

    /**
     * The SOS payload decodes as a Long; with code 0 but no data, unwrap returns null.
     */
    @POST("/api/location/sos")
    suspend fun sos(@Body req: SosReq): ApiResult<Long>

    // ---- 导航地址 ----
    @GET("/api/nav/elder")
    suspend fun navList(): ApiResult<List<NavAddress>>

    @POST("/api/nav/save")
    suspend fun saveNav(@Body req: NavAddressSaveReq): ApiResult<NavAddress>

    // ---- 今日用药任务（老人端）----
    @GET("/api/medication/elder/today")
    suspend fun elderToday(): ApiResult<ElderTodayResp>

    // ---- 用药打卡反馈（老人端）----
    @POST("/api/medication/feedback")
    suspend fun feedback(@Body req: FeedbackReq): ApiResult<JsonElement>

    // ---- 绑定家庭：待处理邀请 / 接受邀请 / 我的家庭 ----
    @GET("/api/family/invite/pending")
    suspend fun pendingInvites(): ApiResult<List<InviteItem>>

    /**
     * {id} is filled from the argument, so id 42 posts to /api/family/invite/42/accept.
     */
    @POST("/api/family/invite/{id}/accept")
    suspend fun acceptInvite(@Path("id") id: Long): ApiResult<JsonElement>

    /**
     * data is nullable, so a missing list reaches callers as null, distinct from an empty list.
     */
    @GET("/api/auth/my-families")
    suspend fun myFamilies(): ApiResult<List<MyFamilyItem>>

    // ---- 实时位置 ----
    /** 查询老人的实时定位状态。 */
    @GET("/api/location/realtime/{elderId}")
    suspend fun realtimeStatus(@Path("elderId") elderId: Long): ApiResult<RealtimeStatusResp>

    /** 家庭详情。 */
    @GET("/api/family/{id}")
    suspend fun familyDetail(@Path("id") familyId: Long): ApiResult<FamilyDetailResp>
}
