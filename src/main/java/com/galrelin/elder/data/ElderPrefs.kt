/*
 * Persists the elder's login session, device number, location-service flag and a main-process
 * heartbeat in the context's prefsDataStore. Each getter reads one snapshot with first() and falls
 * back to an empty string, 0L or false when the key is absent. Each setter commits inside a single
 * edit transaction. markMainAlive writes the heartbeat that isMainProcessAlive later checks.
 */
package com.galrelin.elder.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object ElderPrefs {
    private val KEY_TOKEN             = stringPreferencesKey("token")
    /**
     * Stored under the name "userId", so getElderId and getUserId both read this one value.
     */
    private val KEY_ELDER_ID          = longPreferencesKey("userId")
    private val KEY_FAMILY_ID         = longPreferencesKey("familyId")
    private val KEY_NICKNAME          = stringPreferencesKey("nickname")
    private val KEY_DEVICE_NO         = stringPreferencesKey("deviceNo")
    private val KEY_ROLE              = stringPreferencesKey("role")
    private val KEY_SERVER_URL        = stringPreferencesKey("serverUrl")
    private val KEY_MAIN_ALIVE        = longPreferencesKey("mainAliveAt")
    private val KEY_LOC_RUNNING       = booleanPreferencesKey("locServiceRunning")

    // The JVM setting elder.server.url, read each time, points runs and tests at this machine.
    val DEFAULT_SERVER_URL get() = System.getProperty("elder.server.url") ?: "https://elder-server.example"

    // ── 读取单字段 ────────────────────────────────────────

    suspend fun getToken(ctx: Context): String =
        ctx.prefsDataStore.data.map { it[KEY_TOKEN] ?: "" }.first()

    /**
     * Returns 0L until saveUser has stored an id, and again after clearAuth.
     */
    suspend fun getElderId(ctx: Context): Long =
        ctx.prefsDataStore.data.map { it[KEY_ELDER_ID] ?: 0L }.first()

    // getElderId 的别名
    suspend fun getUserId(ctx: Context): Long = getElderId(ctx)

    suspend fun getFamilyId(ctx: Context): Long =
        ctx.prefsDataStore.data.map { it[KEY_FAMILY_ID] ?: 0L }.first()

    suspend fun getNickname(ctx: Context): String =
        ctx.prefsDataStore.data.map { it[KEY_NICKNAME] ?: "" }.first()

    suspend fun getRole(ctx: Context): String =
        ctx.prefsDataStore.data.map { it[KEY_ROLE] ?: "" }.first()

    suspend fun getDeviceNo(ctx: Context): String =
        ctx.prefsDataStore.data.map { it[KEY_DEVICE_NO] ?: "" }.first()

    // 服务器地址固定为默认地址，忽略已存储的自定义地址
    suspend fun getServerUrl(ctx: Context): String = DEFAULT_SERVER_URL

    /**
     * Reads false when the flag was never written.
     */
    suspend fun isLocationServiceRunning(ctx: Context): Boolean =
        ctx.prefsDataStore.data.map { it[KEY_LOC_RUNNING] ?: false }.first()

    // 主进程在 2 分钟内打过心跳即视为存活
    suspend fun isMainProcessAlive(ctx: Context): Boolean {
        // A heartbeat that was never written reads as 0L, so the difference becomes the full epoch
        // time and the check returns false.
        val t = ctx.prefsDataStore.data.map { it[KEY_MAIN_ALIVE] ?: 0L }.first()
        // The comparison is strict: a heartbeat 90,000 ms old counts as alive, while one exactly
        // 120,000 ms old does not.
        return (System.currentTimeMillis() - t) < 120_000L
    }

    // ── 写入 ──────────────────────────────────────────────

    suspend fun saveToken(ctx: Context, token: String) {
        ctx.prefsDataStore.edit { it[KEY_TOKEN] = token }
    }

    /**
     * All four fields are written in one edit, so a reader never sees a new id paired with an old
     * family, role or nickname.
     */
    suspend fun saveUser(ctx: Context, userId: Long, familyId: Long, role: String, nickname: String) {
        ctx.prefsDataStore.edit {
            it[KEY_ELDER_ID]  = userId
            it[KEY_FAMILY_ID] = familyId
            it[KEY_ROLE]      = role
            it[KEY_NICKNAME]  = nickname
        }
    }

    suspend fun saveDeviceNo(ctx: Context, deviceNo: String) {
        ctx.prefsDataStore.edit { it[KEY_DEVICE_NO] = deviceNo }
    }

    suspend fun saveServerUrl(ctx: Context, url: String) {
        ctx.prefsDataStore.edit { it[KEY_SERVER_URL] = url }
    }

    suspend fun setLocationServiceRunning(ctx: Context, running: Boolean) {
        ctx.prefsDataStore.edit { it[KEY_LOC_RUNNING] = running }
    }

    suspend fun markMainAlive(ctx: Context) {
        // Stores wall-clock milliseconds, which is the same clock isMainProcessAlive subtracts
        // from.
        ctx.prefsDataStore.edit { it[KEY_MAIN_ALIVE] = System.currentTimeMillis() }
    }

    /**
     * Removes only the session keys, leaving the device number, server URL, location flag and
     * heartbeat in place.
     */
    suspend fun clearAuth(ctx: Context) {
        ctx.prefsDataStore.edit { prefs ->
            listOf(KEY_TOKEN, KEY_ELDER_ID, KEY_FAMILY_ID, KEY_ROLE, KEY_NICKNAME).forEach {
                prefs.remove(it)
            }
        }
    }
}
