/*
 * Detects a fall from accelerometer samples with a three-state machine. IDLE moves to FREE_FALL
 * when the magnitude drops below 0.4 g. FREE_FALL moves to PENDING_CONFIRM on a spike above 3.3 g
 * between 250 and 1200 ms later. PENDING_CONFIRM fires onFallDetected once the device has stayed
 * near 1 g for at least 1 s and its low-pass gravity direction has turned 35° or more from the
 * direction locked at free-fall start, all within 5 s of the impact. start and stop bracket
 * listening, and stop also resets the machine. A 120 s cooldown suppresses repeated alerts.
 */
package com.galrelin.elder.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * 跌倒检测算法。
 *
 * 实时读取加速度传感器，计算三轴合加速度模长（g）。
 * 状态机：正常 → 失重(自由落体) → 撞击 → 姿态改变+静止。
 *
 * 必须依次满足：失重 → 撞击（失重后 250–1200ms 内）→ 撞击后 5s 内静止 ≥1s 且姿态改变，
 * 才触发告警。任何阶段不满足则直接重置状态机。
 */
class FallDetector(
    context: Context,
    private val onFallDetected: () -> Unit
) : SensorEventListener {

    // 使用 applicationContext 避免持有 Activity 引用导致内存泄漏。
    private val appContext = context.applicationContext
    /**
     * Either value may be null on devices without the service or sensor, in which case start
     * registers nothing.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    // 重力方向基线（失重开始时锁定，用于判断姿态是否从直立变成躺倒）。
    private var baseGx = 0f
    private var baseGy = 0f
    private var baseGz = 1f

    // 状态机
    private var state = State.IDLE
    private var freeFallStartMs = 0L
    private var impactAtMs = 0L
    private var stillSinceMs = 0L
    /**
     * reset never clears this field, so the cooldown spans separate fall episodes.
     */
    private var lastTriggerMs = 0L

    // 低通滤波状态
    private var gx = 0f
    private var gy = 0f
    private var gz = 1f

    private enum class State { IDLE, FREE_FALL, PENDING_CONFIRM }

    fun start() {
        accelerometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        reset()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values.getOrNull(0) ?: return
        val y = event.values.getOrNull(1) ?: return
        val z = event.values.getOrNull(2) ?: return
        // The magnitude is expressed in g. For example, a phone lying still with z = 9.81 and x =
        // y = 0 gives g = 1.0.
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH

        // 低通滤波 α=0.8，仅用于姿态判断；失重/撞击/静止判断用原始值 g。
        gx = ALPHA * gx + (1 - ALPHA) * x
        gy = ALPHA * gy + (1 - ALPHA) * y
        gz = ALPHA * gz + (1 - ALPHA) * z

        val now = SystemClock.elapsedRealtime()
        when (state) {
            State.IDLE -> {
                if (g < FREE_FALL_G) {
                    state = State.FREE_FALL
                    freeFallStartMs = now
                    log("失重开始 g=$g")
                    // 失重开始时锁定重力基线（此时身体还没躺倒，方向≈直立时的方向）
                    val mag = sqrt(gx * gx + gy * gy + gz * gz).coerceAtLeast(0.001f)
                    baseGx = gx / mag; baseGy = gy / mag; baseGz = gz / mag
                }
            }

            State.FREE_FALL -> {
                val freeFallDuration = now - freeFallStartMs
                // A spike before 250 ms neither advances nor resets the machine; it stays in
                // FREE_FALL until a valid impact arrives or 1200 ms pass.
                if (g > IMPACT_G && freeFallDuration in FREE_FALL_MIN_MS..FREE_FALL_WINDOW_MS) {
                    state = State.PENDING_CONFIRM
                    impactAtMs = now
                    stillSinceMs = 0L
                    log("撞击 g=$g 失重时长=${freeFallDuration}ms，进入确认")
                } else if (freeFallDuration > FREE_FALL_WINDOW_MS) {
                    // 失重后窗口内无有效撞击，超时重置
                    log("失重后无有效撞击（失重时长=${freeFallDuration}ms），忽略")
                    reset()
                }
            }

            State.PENDING_CONFIRM -> {
                // 确认窗口内需同时满足静止与姿态改变，否则不触发。
                if (now - impactAtMs > CONFIRM_WINDOW_MS) {
                    log("撞击后未满足跌倒特征：姿态角=${fmt(postureDegrees())}° 静止=${stillSinceMs}ms")
                    reset(); return
                }
                // Stillness means g lies strictly between 0.7 and 1.3.
                if (abs(g - 1f) < STILL_DELTA_G) {
                    if (stillSinceMs == 0L) stillSinceMs = now
                    // 静止 + 重力方向相对失重前已翻转（平躺）
                    if (now - stillSinceMs >= STILL_MIN_MS && postureChanged()) {
                        // Inside the cooldown a confirmed fall is reset silently rather than
                        // reported.
                        if (now - lastTriggerMs > COOLDOWN_MS) {
                            lastTriggerMs = now
                            log("触发告警 g=$g 姿态角=${fmt(postureDegrees())}° 静止=${now - stillSinceMs}ms 撞击后=${now - impactAtMs}ms")
                            reset()
                            // The callback runs after reset, on the thread that delivers sensor
                            // events, with the machine already back in IDLE.
                            onFallDetected()
                        } else {
                            reset()
                        }
                    }
                } else {
                    // 静止中断，重置静止计时
                    stillSinceMs = 0L
                }
            }
        }
    }

    /** 当前重力方向与失重开始时锁定基线的夹角 ≥ POSTURE_DEG。 */
    private fun postureChanged(): Boolean = postureDegrees() >= POSTURE_DEG

    /** 当前重力方向与锁定基线的夹角（度），与 postureChanged 判定同源。 */
    private fun postureDegrees(): Float {
        val mag = sqrt(gx * gx + gy * gy + gz * gz).coerceAtLeast(0.001f)
        // The dot product of two unit vectors is the cosine of the angle between them. For
        // example, a baseline of (0,0,1) and a current direction of (1,0,0) give 0, which is 90°
        // and counts as changed.
        val dot = (gx / mag) * baseGx + (gy / mag) * baseGy + (gz / mag) * baseGz
        // The clamp keeps rounding just past ±1 from making acos return NaN.
        return Math.toDegrees(acos(dot.coerceIn(-1f, 1f)).toDouble()).toFloat()
    }

    private fun reset() {
        state = State.IDLE
        // The baseline and filter components are left untouched; the baseline is relocked at the
        // next free-fall start.
        freeFallStartMs = 0L; impactAtMs = 0L; stillSinceMs = 0L
    }

    /** 同时写 Logcat 和应用外部私有目录下的日志文件，便于离线分析。 */
    private fun log(msg: String) {
        Log.i("FallDetector", msg)
        try {
            val dir = appContext.getExternalFilesDir(null) ?: return
            val file = File(dir, "fall-debug.log")
            // The size check runs before appending, so the file can exceed 200 KB by one line
            // before the next call deletes it.
            if (file.length() > 200 * 1024) file.delete() // 超 200KB 删除重写，防无限增长
            file.appendText("${SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())} $msg\n")
        } catch (_: Throwable) { /* 日志失败不影响检测 */ }
    }

    /** 角度格式化为整数。 */
    private fun fmt(v: Float): String = String.format(Locale.CHINA, "%.0f", v)

    /**
     * Accuracy changes are ignored, and detection uses every sample unchanged.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        // 阶段一：失重阈值（g）
        private const val FREE_FALL_G = 0.4f
        /** 失重到撞击的最短间隔（ms），排除手抖。 */
        private const val FREE_FALL_MIN_MS = 250L
        /** 失重到撞击的最长间隔（ms），超时重置。 */
        private const val FREE_FALL_WINDOW_MS = 1200L

        private const val IMPACT_G = 3.3f // >3.3g 才算撞击
        // 阶段二：撞击后的确认窗口，需在此窗口内满足静止 + 姿态改变
        private const val CONFIRM_WINDOW_MS = 5000L
        private const val STILL_DELTA_G = 0.3f // |g - 1| < 0.3 视为静止
        private const val STILL_MIN_MS = 1000L // 静止至少持续 1s
        /** 姿态角达到此值（度）才算翻转。 */
        private const val POSTURE_DEG = 35f
        // 冷却
        private const val COOLDOWN_MS = 120_000L // 两次告警最小间隔，抑制连续告警
        // 滤波
        private const val ALPHA = 0.8f
    }
}
