/*
 * Gets a single location fix and hands it to a LocationCallback. getLocation first requires GPS or
 * network to be enabled and picks a provider. On API 30+ it uses getCurrentLocation with a
 * CancellationSignal; on older versions it uses fetchLocationLegacy, a one-shot
 * requestSingleUpdate whose timeout falls back to the last known location. In both paths a
 * per-call flag lets whichever of the result or the main-thread timeout arrives first report, and
 * the other is ignored. cancel() works through the shared cancelled flag and pending
 * signal/listener, and every path also stays silent while PrivacyConsent.isGranted is false.
 */
package com.calvotor.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

/**
 * 短时单次定位助手，只负责"拿到一次定位 Location"。
 *
 *  - API 30+ 走 `locationManager.getCurrentLocation`；
 *  - 更低版本退化到一次 requestSingleUpdate，超时后回退到 lastKnownLocation。
 */
class SingleLocationHelper(private val context: Context) {

    interface LocationCallback {
        fun onSuccess(location: Location)
        fun onError(errorMessage: String)
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private var pendingCancellation: CancellationSignal? = null
    private var pendingListener: LocationListener? = null
    /**
     * Nothing sets this back to false, so once cancel() has run, every later callback from this
     * instance is dropped, including those from new getLocation calls.
     */
    private var cancelled = false

    fun cancel() {
        cancelled = true
        // Passing null clears every pending timeout and every queued legacy success post on the
        // shared main handler.
        mainHandler.removeCallbacksAndMessages(null)
        pendingCancellation?.cancel()
        pendingCancellation = null
        pendingListener?.let { locationManager.removeUpdates(it) }
        pendingListener = null
    }

    /** 系统定位服务是否开启（GPS 或 NETWORK 任一可用即视为已开启） */
    fun isLocationEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Prefers GPS over network. It returns null only when neither is enabled, and getLocation has
     * already checked that case before calling it.
     */
    private fun getBestProvider(): String? {
        return when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
    }

    /**
     * 拿一次当前位置。
     *
     * @param timeoutMs 超时时间（毫秒），默认 10 秒。
     */
    @SuppressLint("MissingPermission")
    fun getLocation(timeoutMs: Long = 10_000L, callback: LocationCallback) {
        if (!isLocationEnabled()) {
            callback.onError("设备定位服务未开启，请先在系统设置中打开 GPS 或网络定位")
            return
        }
        val provider = getBestProvider()
        if (provider == null) {
            callback.onError("未找到可用的定位 Provider")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val cancel = CancellationSignal().also { pendingCancellation = it }
            // The timeout runnable and the result lambda both run on the main thread, through
            // mainHandler and the main executor. Whichever runs first sets this flag and the other
            // returns early.
            var done = false
            val timeoutRunnable = Runnable {
                if (cancelled || !PrivacyConsent.isGranted(context) || done) return@Runnable
                done = true
                cancel.cancel()
                callback.onError("定位超时，未能获取到位置")
            }
            // With the default of 10_000 ms, a request that has not answered after 10 s is
            // cancelled through the signal and reported as a timeout error.
            mainHandler.postDelayed(timeoutRunnable, timeoutMs)
            locationManager.getCurrentLocation(
                provider,
                cancel,
                ContextCompat.getMainExecutor(context)
            ) { location ->
                if (cancelled || !PrivacyConsent.isGranted(context) || done) return@getCurrentLocation
                done = true
                mainHandler.removeCallbacks(timeoutRunnable)
                if (location != null) {
                    callback.onSuccess(location)
                } else {
                    // A null current fix is not reported as a failure straight away: the same
                    // provider's last known location is tried first.
                    val fallback = locationManager.getLastKnownLocation(provider)
                    if (fallback != null) callback.onSuccess(fallback)
                    else callback.onError("定位失败，未获取到位置数据")
                }
            }
        } else {
            fetchLocationLegacy(provider, timeoutMs, callback)
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchLocationLegacy(provider: String, timeoutMs: Long, callback: LocationCallback) {
        // Plays the same first-wins role as done in the API 30+ path, here shared between the
        // listener and the timeout.
        var isFinished = false
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (cancelled || !PrivacyConsent.isGranted(context) ||
                    isFinished
                ) return
                isFinished = true
                locationManager.removeUpdates(this)
                // Success is posted rather than delivered directly, so a cancel() that runs before
                // the post executes removes it or is caught by the re-check inside it.
                mainHandler.post {
                    if (!cancelled && PrivacyConsent.isGranted(context)) {
                        callback.onSuccess(location)
                    }
                }
            }

            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        pendingListener = listener

        val timeoutRunnable = Runnable {
            if (cancelled || !PrivacyConsent.isGranted(context) ||
                isFinished
            ) return@Runnable
            isFinished = true
            locationManager.removeUpdates(listener)
            // On timeout, the last known location of the same provider is used before an error is
            // reported.
            val fallback = locationManager.getLastKnownLocation(provider)
            if (fallback != null) callback.onSuccess(fallback)
            else callback.onError("定位超时，未获取到位置数据")
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)

        try {
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
        } catch (e: Exception) {
            // Removing the timeout here means a failed request produces only this single error.
            mainHandler.removeCallbacks(timeoutRunnable)
            callback.onError("发起定位失败: ${e.localizedMessage}")
        }
    }
}
