package com.galrelin.elder.data.api

import kotlinx.serialization.Serializable

/**
 * 后端统一响应体：{ "code": 0, "data": ..., "msg": "..." }。
 * code == 0 表示业务成功；data 为业务载荷。
 */
@Serializable
data class ApiResult<T>(
    val code: Int = -1,
    val msg: String = "",
    val data: T? = null,
)
