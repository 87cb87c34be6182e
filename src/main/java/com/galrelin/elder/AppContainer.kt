/*
 * Builds the app's shared dependencies lazily: a preferences DataStore, a Retrofit ElderApi, and
 * the repositories built on that API. AppContainer.init must run first, because every dependency
 * leads back to dataStore, and dataStore needs the stored application context. createApi adds an
 * interceptor that runs on every request. It reads the saved token from the DataStore and rewrites
 * the placeholder base URL to the normalized server address, so ElderApi calls reach the real
 * host.
 */
package com.galrelin.elder

import android.content.Context
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.prefsDataStore
import com.galrelin.elder.data.api.ElderApi
import com.galrelin.elder.data.repo.LocationRepo
import com.galrelin.elder.data.repo.MedicationRepo

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object AppContainer {
    /**
     * Holds the application context rather than the caller's context, so the singleton does not
     * keep an Activity alive. It stays null until init runs.
     */
    private var appContext: Context? = null

    fun init(context: Context) { appContext = context.applicationContext }

    val dataStore: DataStore<Preferences> by lazy {
        // Throws IllegalStateException if any dependency is accessed before init has been called.
        val ctx = appContext ?: error("AppContainer.init(context) must be called before accessing dependencies")
        ctx.prefsDataStore
    }

    val prefsFlow: Flow<Preferences> by lazy { dataStore.data }

    val api: ElderApi by lazy { createApi(dataStore) }

    val locationRepo: LocationRepo by lazy { LocationRepo(api, prefsFlow) }

    val medicationRepo: MedicationRepo by lazy { MedicationRepo(api) }

    fun getElderPrefs() = ElderPrefs
}

fun createApi(dataStore: DataStore<Preferences>): ElderApi {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        coerceInputValues = true
    }

    // Runs on OkHttp's calling thread, so runBlocking waits for the first DataStore emission on
    // every request. The server address taken here is always ElderPrefs.DEFAULT_SERVER_URL.
    val authInterceptor = Interceptor { chain ->
        val (token, serverUrl) = runBlocking { dataStore.data.map { p ->
            val token = p[stringPreferencesKey("token")].orEmpty()
            token to ElderPrefs.DEFAULT_SERVER_URL
        }.first() }

        val normalizedServerUrl = runCatching { normalizeServerUrl(serverUrl) }.getOrElse { serverUrl }
        Log.d("AppContainer", "serverUrl=$serverUrl -> $normalizedServerUrl")

        val trimmed = normalizedServerUrl.removePrefix("https://").removePrefix("http://")
        val host = trimmed.substringBefore('/')
        val hostName = host.substringBefore(':')
        val port = host.substringAfter(':', "").toIntOrNull()
        val urlBuilder = chain.request().url.newBuilder()
            .scheme(if (normalizedServerUrl.startsWith("https://")) "https" else "http")
            .host(hostName)
        if (port != null) urlBuilder.port(port)
        // If the URL builder rejects the host, the request goes out unchanged to the placeholder
        // address.
        val target = runCatching { urlBuilder.build() }.getOrElse {
            Log.e("AppContainer", "非法服务器地址: $serverUrl")
            chain.request().url
        }

        val req = chain.request().newBuilder().url(target)
        // A missing or blank token sends the request without an Authorization header.
        if (token.isNotBlank()) req.header("Authorization", "Bearer $token")
        chain.proceed(req.build())
    }

    val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
    // The auth interceptor is added before logging, so the logged request line shows the rewritten
    // URL.
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(logging)
        .build()

    // 占位 baseUrl；真实请求会被拦截器按服务器地址重写 scheme/host/port
    val retrofit = Retrofit.Builder()
        .baseUrl("http://placeholder/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
    return retrofit.create(ElderApi::class.java)
}

/**
 * 规范化服务器地址：
 * - 清理中文冒号、空格、全角斜杠等误输入
 * - 剥离协议，未写 https 时默认使用 http
 * - 地址为空时返回默认服务器地址
 */
private fun normalizeServerUrl(raw: String): String {
    val trimmed = raw.trim()
        .replace('\u3000', ' ')
        .replace(" ", "")
        .replace("：", ":")
        .replace("／", "/")
    val hasHttps = trimmed.startsWith("https")
    val withoutScheme = trimmed
        .removePrefix("https://")
        .removePrefix("http://")
        .removePrefix("https:")
        .removePrefix("http:")
        .trimStart('/')
    if (withoutScheme.isBlank()) return ElderPrefs.DEFAULT_SERVER_URL
    val scheme = if (hasHttps) "https://" else "http://"
    return "$scheme$withoutScheme"
}
