/*
 * Serializable family entry: familyId is required, while name and role default when absent.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class MyFamilyItem(val familyId: Long, val name: String = "", val role: String = "")
