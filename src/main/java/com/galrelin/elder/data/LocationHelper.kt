package com.galrelin.elder.data

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot location:
 *
 *  1. Request a FRESH fix (actual GPS/Network update) via a one-shot LocationListener.
 *  2. Fall back to the best last-known location if no fresh fix arrives in time.
 *
 * The result is converted from WGS-84 to GCJ-02 via CoordTransform.wgs2gcj.
 *
 * Returns GCJ-02 (lat, lng); returns null only if no location can be obtained at all.
 */
object LocationHelper {

    // A good fix is accurate this well; at or below it we stop waiting and report early.
    private const val GOOD_ACCURACY_M = 35f
    // Cached fixes newer than this are preferred; cached fixes less accurate than the second are never reported.
    private const val FRESH_CACHE_MS = 15 * 60_000L
    private const val MAX_LAST_KNOWN_ACCURACY_M = 500f

    suspend fun currentLocation(context: Context, timeoutMs: Long = 8000L): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val fresh = freshFix(lm, timeoutMs)
        // A live location is preferred even when a cached one is more accurate.
        return (fresh ?: lastKnown(lm))?.toGcj()
    }

    suspend fun current(context: Context, timeoutMs: Long = 8000L): Pair<Double, Double>? {
        val loc = currentLocation(context, timeoutMs) ?: return null
        return loc.latitude to loc.longitude
    }

    /**
     * Tries every enabled provider (GPS + Network) in parallel and keeps the most accurate
     * fix it receives. We exit as soon as we get a good (<= GOOD_ACCURACY_M) fix, once every
     * provider has answered, or when we run out of budget (whatever has arrived by then is
     * returned, else null). A single deadline caps the whole collection.
     */
    private suspend fun freshFix(lm: LocationManager, timeoutMs: Long): Location? = coroutineScope {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return@coroutineScope null

        // Unbounded so producer coroutines never block on send; they're cancelled after the loop.
        val results = Channel<Location>(Channel.UNLIMITED)
        val jobs = providers.map { p ->
            launch {
                val loc = requestOnce(lm, p, timeoutMs)
                if (loc != null) results.send(loc)
            }
        }

        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var best: Location? = null
        var received = 0
        while (received < providers.size) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) break
            // A provider that times out sends nothing, so the loop ends at the shared deadline,
            // not by count.
            val loc = withTimeoutOrNull(remaining) { results.receive() } ?: break
            received++
            if (best == null || loc.accuracy < best.accuracy) best = loc
            if (best.accuracy <= GOOD_ACCURACY_M) break  // good enough — stop early
        }

        // Cancelling removes the listeners of providers still waiting; coroutineScope would
        // otherwise wait up to timeoutMs for them.
        jobs.forEach { it.cancel() }
        results.close()
        best
    }

    /**
     * Most accurate cached fix, preferring recent ones; falls back to older cached fixes when
     * none is recent. Never returns a fix that is too inaccurate.
     */
    fun lastKnown(lm: LocationManager): Location? {
        // Wall-clock time is used because Location.time is wall-clock milliseconds.
        val now = System.currentTimeMillis()
        val usable = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filterNot { it.latitude == 0.0 && it.longitude == 0.0 }   // the "Null Island" bogus fix
            .filter { it.accuracy <= MAX_LAST_KNOWN_ACCURACY_M }
        // A 10-minute-old location counts as recent; a 20-minute-old one is used only when no
        // recent one exists.
        val fresh = usable.filter { now - it.time <= FRESH_CACHE_MS }
        return fresh.ifEmpty { usable }
            .minByOrNull { it.accuracy }
    }

    /** One update from [provider], or null on timeout / refusal (always cleans up the listener). */
    private suspend fun requestOnce(lm: LocationManager, provider: String, timeoutMs: Long): Location? {
        var listener: LocationListener? = null
        return try {
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val l = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // With a zero interval and distance, updates can arrive again before
                            // removal, and resuming twice would throw.
                            if (cont.isActive) cont.resume(location)
                        }
                        @Deprecated("Deprecated in API 29")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                    }
                    listener = l
                    try {
                        // Callbacks go to the main looper, so the calling thread needs no looper
                        // of its own.
                        lm.requestLocationUpdates(provider, 0L, 0f, l, Looper.getMainLooper())
                    } catch (_: Throwable) {
                        // A refused request, such as a missing permission, ends this provider with
                        // null instead of throwing.
                        if (cont.isActive) cont.resume(null)
                    }
                    cont.invokeOnCancellation { try { lm.removeUpdates(l) } catch (_: Throwable) {} }
                }
            }
        } finally {
            // This runs on normal completion too; invokeOnCancellation only covers cancellation,
            // so without it the listener would stay registered.
            listener?.let { try { lm.removeUpdates(it) } catch (_: Throwable) {} }
        }
    }

    /** WGS-84 -> GCJ-02; returns the receiver itself when the conversion leaves the coordinates unchanged. */
    private fun Location.toGcj(): Location {
        val r = CoordTransform.wgs2gcj(latitude, longitude)
        // Returning the receiver avoids a copy when the conversion leaves the coordinates
        // unchanged; otherwise Location(this) keeps time, accuracy and provider and replaces only
        // the coordinates.
        if (r.lat == latitude && r.lng == longitude) return this
        return Location(this).apply { latitude = r.lat; longitude = r.lng }
    }
}
