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

/** 取业务数据；code 非 0 时抛出 ApiException 携带后端提示。 */
fun <T> ApiResult<T>.unwrap(): T? {
    // A blank msg falls back to a text naming the code, so the message is never empty.
    if (code != 0) throw ApiException(code, msg.ifBlank { "请求失败(code=$code)" })
    // A zero code can still carry null data.
    return data
}

/** 宽松取值：code 非 0 返回 null 而不抛异常。 */
fun <T> ApiResult<T>.unwrapOrNull(): T? = if (code == 0) data else null
