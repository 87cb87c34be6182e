/*
 * Exception carrying the nonzero backend code that unwrap rejects, plus its message.
 */
package com.galrelin.elder.data.api

class ApiException(val code: Int, message: String) : Exception(message)
