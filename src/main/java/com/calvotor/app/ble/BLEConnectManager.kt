/*
 * Keeps one Android BLE GATT client connection for device provisioning: it scans for named
 * peripherals, connects with retries, reads, writes and subscribes to characteristics, and reports
 * lost links, logs and notification payloads through a Listener. Work runs as coroutines on a
 * supervisor scope backed by Dispatchers.IO, and results return through per-call onSuccess/onError
 * callbacks with string error codes; characteristic bytes cross the API as Base64. A generation
 * counter, plus the identity of the current ClientBleGatt, guards every connection-related
 * coroutine: connect, disconnect and timeout teardown bump the counter, and each coroutine
 * compares the value it captured before changing shared state. Read, write and monitor calls need
 * a completed connect first, or they report NotConnected or OperationCancelled.
 */
package com.calvotor.app.ble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.timeout
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.kotlin.ble.client.main.bonding.BondingBroadcastReceiver
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattCharacteristic
import no.nordicsemi.android.kotlin.ble.client.real.ClientBleGattCallback
import no.nordicsemi.android.kotlin.ble.client.real.NativeClientBleAPI
import no.nordicsemi.android.kotlin.ble.core.RealServerDevice
import no.nordicsemi.android.kotlin.ble.core.data.BleGattOperationStatus
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import no.nordicsemi.android.kotlin.ble.core.errors.GattOperationException
import no.nordicsemi.android.kotlin.ble.core.mutex.MutexWrapper
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner

/**
 * Holds at most one GATT connection at a time. Construction fetches the BluetoothManager system
 * service and builds a BleScanner from the application context; after destroy the scope is
 * cancelled, so later launches on it never run their bodies.
 */
class BLEConnectManager(private val context: Context) {

    /**
     * Scan or connect result. id is the Bluetooth address string that connect expects, and rssi is
     * 0 when the scan data carries none and always 0 for connect results. This class never sets
     * deviceTypeId or deviceSn, so they keep their null defaults.
     */
    data class Device(
        val id: String,
        val name: String?,
        val rssi: Int,
        val deviceTypeId: Int? = null,
        val deviceSn: String? = null
    )

    /**
     * Callbacks raised from coroutines run on Dispatchers.IO threads, not the main thread; log
     * calls made directly inside public methods run on the caller's thread.
     */
    interface Listener {
        /**
         * Raised when an established link drops or is closed after an operation timeout, always
         * with DEVICE_DISCONNECTED_ERROR_CODE; a caller-initiated disconnect, cleanup or a new
         * connect does not raise it.
         */
        fun onDisconnected(deviceId: String, code: Int, message: String)
        /**
         * valueBase64 is the notification payload encoded with Base64.NO_WRAP; payloads arriving
         * while connectedDeviceId is null are dropped before this is called.
         */
        fun onCharacteristicChanged(
            deviceId: String,
            serviceUuid: UUID,
            characteristicUuid: UUID,
            valueBase64: String
        )

        /**
         * function is the method name that log() finds on the stack, or an empty string when no
         * frame matches.
         */
        fun onLog(
            level: String,
            message: String,
            function: String
        )
    }

    /**
     * Map key for notificationJobs, so only one monitor exists per service/characteristic pair and
     * a new monitorId for the same pair replaces the old one.
     */
    internal data class NotificationKey(val serviceUuid: UUID, val characteristicUuid: UUID)

    /**
     * Stored whole as the map value so that remove(key, value) lets a finishing job drop only its
     * own entry, never a replacement registered after it.
     */
    internal data class NotificationMonitor(val id: String, val job: Job)

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Re-read on each access; null on hardware without Bluetooth, which validateBluetooth and
     * bluetoothState report as Unsupported.
     */
    private val adapter get() = bluetoothManager.adapter
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scan, connection and
     * operation coroutines beside it.
     */
    private val managerJob = SupervisorJob()
    private val scope = CoroutineScope(managerJob + Dispatchers.IO)
    internal val scanner = BleScanner(context.applicationContext)
    /**
     * One entry per service/characteristic pair; entries are added before their job starts and
     * removed by the job itself when it fails or is cancelled.
     */
    internal val notificationJobs = ConcurrentHashMap<NotificationKey, NotificationMonitor>()
    /**
     * Read, write, subscription and discovery jobs in flight, so disconnect or timeout teardown
     * can cancel them; each job removes itself on completion.
     */
    private val operationJobs = ConcurrentHashMap.newKeySet<Job>()
    /**
     * Maps each ClientBleGatt built by createClientGatt to the address its bonding receiver was
     * registered with; removing the entry in closeGatt makes the unregister happen at most once
     * per gatt.
     */
    private val bondedGattAddresses = ConcurrentHashMap<ClientBleGatt, String>()

    // Bumped on every connect/disconnect so that coroutines of an older connection can tell they are stale.
    internal val connectionGeneration = AtomicLong()

    private var scanJob: Job? = null
    private var connectionJob: Job? = null
    private var disconnectionJob: Job? = null
    /**
     * The OperationCancelled callback of the running scan; stopScan invokes it, while a scan that
     * ends by itself clears it by identity without calling it.
     */
    private var scanCancellation: (() -> Unit)? = null

    /**
     * Published only after connect has discovered services and found the provisioning service;
     * read from several coroutines, hence volatile.
     */
    @Volatile
    internal var gatt: ClientBleGatt? = null

    /**
     * Set at the start of connect, before the link is up, so it can be non-null while
     * connectionReady is still false.
     */
    @Volatile
    internal var connectedDeviceId: String? = null

    /**
     * True only between a completed connect and the next disconnect, lost link or timeout
     * teardown; isCurrentConnection and isConnectedDevice both require it.
     */
    @Volatile
    internal var connectionReady = false

    var listener: Listener? = null

    /**
     * On Android 12 and later a missing BLUETOOTH_CONNECT grant returns false before touching the
     * adapter; a SecurityException from the adapter also maps to false, as does a null adapter.
     */
    val isBluetoothEnabled: Boolean
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            return try {
                adapter?.isEnabled == true
            } catch (_: SecurityException) {
                false
            }
        }

    /**
     * Checks run in order and return one of four strings: no adapter gives Unsupported, a missing
     * connect grant on Android 12+ gives Unauthorized, and then PoweredOn or PoweredOff.
     */
    fun bluetoothState(): String {
        if (adapter == null) return "Unsupported"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            return "Unauthorized"
        }
        return if (isBluetoothEnabled) "PoweredOn" else "PoweredOff"
    }

    /**
     * Addresses compare case-insensitively, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF"; a
     * device still being connected returns false because connectionReady is not yet set.
     */
    fun isConnectedDevice(deviceId: String): Boolean =
        connectionReady && connectedDeviceId.equals(deviceId, ignoreCase = true)

    /**
     * Below Android 12 the connect and scan checks pass without a lookup; fine location is
     * required on every version.
     */
    fun hasRequiredPermissions(): Boolean {
        val connectGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        val scanGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        val locationGranted =
            @Suppress("DEPRECATION")
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        return connectGranted && scanGranted && locationGranted
    }

    /**
     * The name must match exactly, case included. The first match goes to onFound and the scan
     * stops without calling onTimeout; onTimeout runs if no match arrives within timeoutMs.
     */
    fun scanForName(
        targetName: String,
        timeoutMs: Long,
        onFound: (Device) -> Unit,
        onError: (String, String) -> Unit,
        onTimeout: () -> Unit
    ) {
        log("info", "开始蓝牙扫描，目标设备：$targetName")
        startScan(
            timeoutMs = timeoutMs,
            matches = { it.name == targetName },
            stopAfterFirstMatch = true,
            onDevice = onFound,
            onError = onError,
            onTimeout = onTimeout
        )
    }

    /**
     * Reports every result with a non-blank name, so the same device can be delivered many times
     * as its advertisements repeat; onFinished runs when the timeout ends the scan.
     */
    fun scanAll(
        timeoutMs: Long,
        onDevice: (Device) -> Unit,
        onError: (String, String) -> Unit,
        onFinished: () -> Unit
    ) {
        log("info", "开始蓝牙扫描")
        startScan(
            timeoutMs = timeoutMs,
            matches = { !it.name.isNullOrBlank() },
            stopAfterFirstMatch = false,
            onDevice = onDevice,
            onError = onError,
            onTimeout = onFinished
        )
    }

    /**
     * Stops any running scan, validates permissions, adapter state and location services, then
     * collects scanner results through filter, catch, timeout and onCompletion in that order.
     */
    private fun startScan(
        timeoutMs: Long,
        matches: (Device) -> Boolean,
        stopAfterFirstMatch: Boolean,
        onDevice: (Device) -> Unit,
        onError: (String, String) -> Unit,
        onTimeout: () -> Unit
    ) {
        // Stopping first fires the previous scan's cancellation callback, so its caller gets
        // OperationCancelled before this scan starts.
        stopScan()
        if (!validateScanPrerequisites(onError)) return
        // The identity of this lambda is what clearScanCancellation compares, letting this scan
        // tell whether the shared field still belongs to it.
        val cancellation =
            { onError("OperationCancelled", "BLE scan was cancelled") }
        scanCancellation = cancellation

        scanJob = scope.launch {
            // The timeout operator measures the gap between consecutive matching results, not
            // total scan time, so a scanAll that keeps receiving named devices faster than
            // timeoutMs keeps running; a timeoutMs of 0 or less becomes 1 ms. The catch sits above
            // timeout, so the timeout's exception is not caught there, while a scanner error is
            // reported as ScanFailed and the flow then completes normally.
            scanner.scan()
                .filter { result ->
                    matches(
                        Device(
                            id = result.device.address,
                            name = result.device.name,
                            rssi = result.data?.rssi ?: 0
                        )
                    )
                }
                .catch { error ->
                    onError("ScanFailed", error.message ?: "BLE scan failed")
                }
                .timeout(timeoutMs.coerceAtLeast(1L).milliseconds)
                .onCompletion { error ->
                    clearScanCancellation(cancellation)
                    // TimeoutCancellationException must be tested before CancellationException
                    // because it is a subclass and would otherwise be swallowed as a plain
                    // cancellation.
                    when (error) {
                        is TimeoutCancellationException -> onTimeout()
                        is CancellationException -> Unit
                        // A normal end, which includes the case where catch already reported
                        // ScanFailed, so such a scan calls onError and then onTimeout.
                        null -> onTimeout()
                        else -> Unit
                    }
                }
                .collect { result ->
                    val device = result.device
                    // Runs on an IO thread inside the collector; the Device is rebuilt here
                    // because filter does not pass its Device downstream.
                    onDevice(
                        Device(
                            id = device.address,
                            name = device.name,
                            rssi = result.data?.rssi ?: 0
                        )
                    )
                    // Clearing first means a later stopScan will not fire OperationCancelled for a
                    // scan that already succeeded; the thrown cancellation then reaches
                    // onCompletion, which calls neither callback.
                    if (stopAfterFirstMatch) {
                        clearScanCancellation(cancellation)
                        throw CancellationException("Matching BLE device found")
                    }
                }
        }
    }

    /**
     * Cancels the job before invoking the saved callback; the job's onCompletion then finds the
     * field already null, so the callback runs once.
     */
    fun stopScan() {
        if (scanJob != null) {
            log("info", "停止蓝牙扫描")
        }
        val cancellation = scanCancellation
        scanCancellation = null
        scanJob?.cancel()
        scanJob = null
        cancellation?.invoke()
    }

    /**
     * The identity check keeps an older scan that finishes late from clearing the fields of a
     * newer scan started in the meantime.
     */
    internal fun clearScanCancellation(cancellation: () -> Unit) {
        if (scanCancellation === cancellation) {
            scanCancellation = null
            scanJob = null
        }
    }

    /**
     * Only BLUETOOTH_CONNECT is checked, not scan or location. Each of up to MAX_CONNECT_ATTEMPTS
     * attempts builds a fresh ClientBleGatt, waits for the link, requests MTU 512, discovers
     * services and requires PROVISIONING_SERVICE_UUID. With the default 30 s, an attempt can take
     * 30 s for the link, 30 s for MTU and 15 s for discovery, 75 s in all; three attempts plus the
     * 1 s and 2 s pauses give a worst case of 228 s.
     */
    fun connect(
        deviceId: String,
        timeoutMs: Long = CONNECT_TIMEOUT_MS,
        onSuccess: (Device) -> Unit,
        onError: (String, String) -> Unit
    ) {
        if (!validateBluetooth(onError, requireScanPermissions = false)) return

        // disconnectInternal bumps the generation once and this line bumps it again for this
        // connect: from 4, it becomes 5 and then 6, and any later connect, disconnect or timeout
        // moves it past 6, so this coroutine treats itself as superseded.
        disconnectInternal()
        val generation = connectionGeneration.incrementAndGet()
        connectedDeviceId = deviceId
        connectionJob = scope.launch {
            var lastError: Throwable? = null

            repeat(MAX_CONNECT_ATTEMPTS) { index ->
                val attempt = index + 1
                // clientGattAcquired records whether this attempt still owns clientGatt and must
                // close it on failure; it also stops the catch from reading the lateinit variable
                // before it was assigned.
                lateinit var clientGatt: ClientBleGatt
                var clientGattAcquired = false

                try {
                    log("info", "第 $attempt 次尝试连接...")
                    log("info", "开始连接device.id = $deviceId")
                    clientGatt = createClientGatt(deviceId)
                    clientGattAcquired = true
                    // Waits for the first CONNECTED or DISCONNECTED state. A timeout throws
                    // TimeoutCancellationException, which the catch below retries like any other
                    // failure instead of treating it as cancellation.
                    val state = withTimeout(timeoutMs.coerceAtLeast(1L)) {
                        clientGatt.connectionStateWithStatus
                            .filterNotNull()
                            .first {
                                it.state == GattConnectionState.STATE_CONNECTED ||
                                    it.state == GattConnectionState.STATE_DISCONNECTED
                            }
                    }
                    // A DISCONNECTED state, or a gatt that no longer reports connected, fails this
                    // attempt with the GATT status in the message.
                    if (state.state != GattConnectionState.STATE_CONNECTED ||
                        !clientGatt.isConnected
                    ) {
                        error("GATT connection failed: ${state.status}")
                    }
                    // Re-checked after each suspending step so a connection replaced during the
                    // wait is abandoned rather than published.
                    if (connectionGeneration.get() != generation) {
                        throw CancellationException("BLE connection was superseded")
                    }

                    log("info", "连接成功，请求MTU 512...")
                    // The negotiated MTU is only logged, never stored.
                    val mtu = withTimeout(timeoutMs.coerceAtLeast(1L)) {
                        clientGatt.requestMtu(512)
                    }
                    log("info", "MTU协商完成: $mtu")
                    log("info", "连接成功，开始发现服务...")
                    val services = withTimeout(SERVICE_DISCOVERY_TIMEOUT_MS) {
                        clientGatt.discoverServices()
                    }
                    log("info", "发现服务: ${services.services.size} 个")
                    // All services are discovered but only the provisioning service is required;
                    // its absence fails the attempt and triggers a retry.
                    services.findService(PROVISIONING_SERVICE_UUID)
                        ?: error("Provisioning BLE service was not found")
                    if (connectionGeneration.get() != generation) {
                        throw CancellationException("BLE connection was superseded")
                    }
                    // gatt is written before connectionReady, and readers test connectionReady
                    // before gatt, so anyone who sees the flag also sees this gatt. Clearing
                    // clientGattAcquired hands ownership to the shared field, so later failures in
                    // this attempt leave closing to disconnectInternal.
                    gatt = clientGatt
                    clientGattAcquired = false
                    connectionReady = true
                    // The watcher starts before onSuccess, so a drop during the name lookup below
                    // clears connectionReady and the check after it reports cancellation instead
                    // of success.
                    observeDisconnection(clientGatt, deviceId, generation)
                    log("info", "蓝牙设备连接成功: $deviceId")
                    // Any failure in the name lookup, such as a SecurityException, just yields a
                    // null name.
                    val deviceName = runCatching { adapter?.getRemoteDevice(deviceId)?.name }.getOrNull()
                    if (connectionGeneration.get() != generation || !connectionReady) {
                        throw CancellationException("BLE device disconnected before setup completed")
                    }
                    onSuccess(Device(deviceId, deviceName, 0))
                    return@launch
                } catch (throwable: Throwable) {
                    // Closes only a gatt this attempt still owns, never the one already published
                    // to the gatt field.
                    if (clientGattAcquired) closeGatt(clientGatt)
                    // Plain cancellation from a newer connect, a disconnect or a superseded check
                    // ends the loop at once with OperationCancelled; timeouts fall through and are
                    // retried.
                    if (throwable is CancellationException && throwable !is TimeoutCancellationException) {
                        onError(
                            "OperationCancelled",
                            throwable.message ?: "BLE connection was cancelled"
                        )
                        return@launch
                    }
                    lastError = throwable
                    log("error", "第 $attempt 次连接尝试失败: ${throwable.message ?: throwable}")
                    // Pauses 1000 ms after attempt 1 and 2000 ms after attempt 2, none after the
                    // last. If the job is cancelled during this pause, the exception leaves the
                    // loop and neither callback runs.
                    if (attempt < MAX_CONNECT_ATTEMPTS) delay(attempt * 1_000L)
                }
            }

            // The final failure is reported only if no newer connect or disconnect has happened;
            // otherwise that newer call owns connectedDeviceId and the callbacks.
            if (connectionGeneration.get() == generation) {
                connectedDeviceId = null
                val errorMessage = lastError?.message ?: "BLE connection failed"
                log("error", "连接失败: $errorMessage")
                onError("ConnectionFailed", errorMessage)
            }
        }
    }

    /**
     * Waits for the first DISCONNECTED state on the given gatt and, if it is still the current
     * connection, clears the shared state, closes the gatt and raises onDisconnected with code 201.
     */
    private fun observeDisconnection(
        connectedGatt: ClientBleGatt,
        deviceId: String,
        generation: Long
    ) {
        // Only one watcher lives at a time; a watcher left from an earlier connection is cancelled
        // before the new one starts.
        disconnectionJob?.cancel()
        disconnectionJob = scope.launch {
            try {
                connectedGatt.connectionStateWithStatus
                    .filterNotNull()
                    .first { it.state == GattConnectionState.STATE_DISCONNECTED }
                // All three must hold, so a drop on a replaced or already torn-down connection
                // cannot clear the state of a newer one.
                if (
                    connectionGeneration.get() == generation &&
                    gatt === connectedGatt &&
                    connectedDeviceId.equals(deviceId, ignoreCase = true)
                ) {
                    val code = DEVICE_DISCONNECTED_ERROR_CODE
                    val message = "GATT connection was lost"
                    connectionReady = false
                    connectedDeviceId = null
                    gatt = null
                    closeGatt(connectedGatt)
                    log("error", "$message, code=$code")
                    listener?.onDisconnected(deviceId, code, message)
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                // Any other failure of the state flow counts as a lost link, checked without the
                // device-id comparison used above.
                if (connectionGeneration.get() == generation && gatt === connectedGatt) {
                    val message = throwable.message ?: "GATT connection was lost"
                    connectionReady = false
                    connectedDeviceId = null
                    gatt = null
                    closeGatt(connectedGatt)
                    log("error", message)
                    listener?.onDisconnected(deviceId, DEVICE_DISCONNECTED_ERROR_CODE, message)
                }
            }
        }
    }

    /**
     * The gatt and generation are captured on the caller's thread, so a read requested before a
     * reconnect fails instead of running on the new link. The value returns as Base64.NO_WRAP; a
     * 15 s timeout gives OperationTimeout and also closes the connection, and other failures give
     * ReadFailed.
     */
    fun readCharacteristic(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        onSuccess: (String) -> Unit,
        onError: (String, String) -> Unit
    ) {
        val expectedGatt = gatt
        val expectedGeneration = connectionGeneration.get()
        launchTrackedGattOperation {
            log("info", "开始读取特征值，serviceUuid: $serviceUuid, characteristicUuid: $characteristicUuid")
            val characteristicContext = findCharacteristic(
                serviceUuid = serviceUuid,
                characteristicUuid = characteristicUuid,
                expectedGatt = expectedGatt,
                expectedGeneration = expectedGeneration,
                onError = onError
            ) ?: return@launchTrackedGattOperation

            try {
                val result = runGattOperationWithTimeout(
                    operationName = "Characteristic read",
                    expectedGatt = characteristicContext.gatt,
                    expectedGeneration = characteristicContext.generation
                ) {
                    characteristicContext.characteristic.read()
                }
                val valueBase64 = Base64.encodeToString(result.value, Base64.NO_WRAP)
                log("info", "数据已成功读取特征值：$valueBase64")
                onSuccess(valueBase64)
            } catch (throwable: CancellationException) {
                onError(
                    "OperationCancelled",
                    throwable.message ?: "Characteristic read was cancelled"
                )
            } catch (throwable: Throwable) {
                log("error", "数据读取特征值失败: ${throwable.message ?: throwable}")
                onError(
                    if (throwable is BleOperationTimeoutException) {
                        "OperationTimeout"
                    } else {
                        "ReadFailed"
                    },
                    throwable.message ?: "Characteristic read failed"
                )
            }
        }
    }

    /**
     * Same flow as readCharacteristic, but invalid Base64 is rejected synchronously on the
     * caller's thread with InvalidData before any coroutine starts.
     */
    fun writeCharacteristic(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        valueBase64: String,
        onSuccess: () -> Unit,
        onError: (String, String) -> Unit
    ) {
        val value = runCatching { Base64.decode(valueBase64, Base64.DEFAULT) }.getOrElse {
            onError("InvalidData", "Characteristic value is not valid Base64")
            return
        }
        val expectedGatt = gatt
        val expectedGeneration = connectionGeneration.get()
        launchTrackedGattOperation {
            log("info", "开始写入特征值，serviceUuid: $serviceUuid, characteristicUuid: $characteristicUuid, valueLength: ${value.size}")
            val characteristicContext = findCharacteristic(
                serviceUuid = serviceUuid,
                characteristicUuid = characteristicUuid,
                expectedGatt = expectedGatt,
                expectedGeneration = expectedGeneration,
                onError = onError
            ) ?: return@launchTrackedGattOperation

            try {
                runGattOperationWithTimeout(
                    operationName = "Characteristic write",
                    expectedGatt = characteristicContext.gatt,
                    expectedGeneration = characteristicContext.generation
                ) {
                    characteristicContext.characteristic.write(DataByteArray(value))
                }
                log("info", "数据已成功写入特征值")
                onSuccess()
            } catch (throwable: CancellationException) {
                onError(
                    "OperationCancelled",
                    throwable.message ?: "Characteristic write was cancelled"
                )
            } catch (throwable: Throwable) {
                // A GATT_INVALID_ATTRIBUTE_LENGTH status on a write to the provisioning write
                // characteristic is reported as success with a warning log, not as WriteFailed.
                if (isAcceptedProvisioningWriteResponse(
                        serviceUuid = serviceUuid,
                        characteristicUuid = characteristicUuid,
                        error = throwable
                    )
                ) {
                    log(
                        "warn",
                        "配网数据已发送，但设备返回 GATT_INVALID_ATTRIBUTE_LENGTH，按固件兼容逻辑继续等待配网通知，valueLength: ${value.size}"
                    )
                    onSuccess()
                    return@launchTrackedGattOperation
                }
                log("error", "数据写入特征值失败: ${throwable.message ?: throwable}")
                onError(
                    if (throwable is BleOperationTimeoutException) {
                        "OperationTimeout"
                    } else {
                        "WriteFailed"
                    },
                    throwable.message ?: "Characteristic write failed"
                )
            }
        }
    }

    /**
     * All four conditions must hold; a status is only read from a GattOperationException, so
     * timeouts and other errors never match.
     */
    private fun isAcceptedProvisioningWriteResponse(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        error: Throwable
    ): Boolean =
        serviceUuid == PROVISIONING_SERVICE_UUID &&
            characteristicUuid == PROVISIONING_WRITE_UUID &&
            error is GattOperationException &&
            error.status == BleGattOperationStatus.GATT_INVALID_ATTRIBUTE_LENGTH

    /**
     * Repeating a call with the same monitorId while its job is active just calls onSuccess; a
     * completed job does not count, so a second call resubscribes. Otherwise a lazy job is
     * registered before it starts, cancels and joins the previous monitor for the same pair,
     * subscribes within the operation timeout, calls onSuccess and then forwards each notification
     * to the listener until cancelled.
     */
    fun monitorCharacteristic(
        monitorId: String,
        serviceUuid: UUID,
        characteristicUuid: UUID,
        onSuccess: () -> Unit,
        onError: (String, String) -> Unit
    ) {
        val key = NotificationKey(serviceUuid, characteristicUuid)
        val current = notificationJobs[key]
        if (current != null && current.id == monitorId && current.job.isActive) {
            onSuccess()
            return
        }
        // The old entry leaves the map now, but its job keeps running until the new job cancels
        // and joins it, so two collectors never forward the same pair at once.
        val previous = notificationJobs.remove(key)

        val expectedGatt = gatt
        val expectedGeneration = connectionGeneration.get()
        // Assigned at the registration line below before start() is called, so the lazy job always
        // sees it initialized when it removes its own entry.
        lateinit var registration: NotificationMonitor
        val notificationJob = scope.launch(start = CoroutineStart.LAZY) {
            // The previous job's cancellation runs its own catch, which reports OperationCancelled
            // to its caller and removes only its own registration, never this one.
            previous?.job?.cancelAndJoin()
            try {
                val characteristicContext = findCharacteristic(
                    serviceUuid = serviceUuid,
                    characteristicUuid = characteristicUuid,
                    expectedGatt = expectedGatt,
                    expectedGeneration = expectedGeneration,
                    onError = onError
                )
                if (characteristicContext == null) {
                    notificationJobs.remove(key, registration)
                    return@launch
                }
                // Only the subscription call is bounded by the timeout; the collection that
                // follows runs for as long as the monitor lives.
                val notifications = runGattOperationWithTimeout(
                    operationName = "Notification subscription",
                    expectedGatt = characteristicContext.gatt,
                    expectedGeneration = characteristicContext.generation
                ) {
                    characteristicContext.characteristic.getNotifications()
                }
                onSuccess()
                log("info", "特征值通知监听启动成功，serviceUuid: $serviceUuid, characteristicUuid: $characteristicUuid")
                notifications.collect { data ->
                    val deviceId = connectedDeviceId ?: return@collect
                    listener?.onCharacteristicChanged(
                        deviceId,
                        serviceUuid,
                        characteristicUuid,
                        Base64.encodeToString(data.value, Base64.NO_WRAP)
                    )
                }
            } catch (throwable: CancellationException) {
                // Stopping a monitor also lands here, so its caller receives OperationCancelled
                // after stopMonitoringCharacteristic; the rethrow keeps the job in the cancelled
                // state.
                notificationJobs.remove(key, registration)
                onError(
                    "OperationCancelled",
                    throwable.message ?: "Characteristic monitoring was cancelled"
                )
                throw throwable
            } catch (throwable: Throwable) {
                log("error", "启动特征值通知监听失败: ${throwable.message ?: throwable}")
                notificationJobs.remove(key, registration)
                onError(
                    if (throwable is BleOperationTimeoutException) {
                        "OperationTimeout"
                    } else {
                        "MonitorFailed"
                    },
                    throwable.message ?: "Characteristic monitoring failed"
                )
            }
        }
        registration = NotificationMonitor(monitorId, notificationJob)

        notificationJobs[key] = registration
        notificationJob.start()
    }

    /**
     * Only the monitorId that registered the pair can stop it; the map entry is removed by the
     * job's own cancellation handler, not here.
     */
    fun stopMonitoringCharacteristic(
        monitorId: String,
        serviceUuid: UUID,
        characteristicUuid: UUID
    ) {
        val key = NotificationKey(serviceUuid, characteristicUuid)
        val current = notificationJobs[key] ?: return
        if (current.id != monitorId) return
        log("info", "停止监听特征值通知，serviceUuid: $serviceUuid, characteristicUuid: $characteristicUuid")
        current.job.cancel()
    }

    /**
     * Keeps the characteristic together with the gatt and generation it was found on, so the
     * following operation is checked against that same connection.
     */
    internal data class GattCharacteristicContext(
        val gatt: ClientBleGatt,
        val generation: Long,
        val characteristic: ClientBleGattCharacteristic
    )

    /**
     * Checks the connection, takes cached services or discovers them within the operation timeout,
     * checks again, then looks up the service and characteristic. Every failure is reported
     * through onError and returns null, so callers only return; cancellation is rethrown.
     */
    internal suspend fun findCharacteristic(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        expectedGatt: ClientBleGatt?,
        expectedGeneration: Long,
        onError: (String, String) -> Unit
    ): GattCharacteristicContext? {
        if (!isCurrentConnection(expectedGatt, expectedGeneration)) {
            reportUnavailableConnection(expectedGatt, expectedGeneration, onError)
            return null
        }
        /**
         * isCurrentConnection has already required a non-null gatt, so this only narrows the type.
         */
        val clientGatt = expectedGatt ?: return null

        val services = try {
            // Cached services are reused when the gatt already holds them, avoiding a second
            // discovery per operation.
            clientGatt.services.value ?: runGattOperationWithTimeout(
                operationName = "Service discovery",
                expectedGatt = clientGatt,
                expectedGeneration = expectedGeneration
            ) {
                clientGatt.discoverServices()
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            log("error", "获取蓝牙服务失败: ${throwable.message ?: throwable}")
            onError(
                if (throwable is BleOperationTimeoutException) {
                    "OperationTimeout"
                } else {
                    "ServiceDiscoveryFailed"
                },
                throwable.message ?: "Discovering BLE services failed"
            )
            return null
        }
        /**
         * Discovery suspends, so the connection may have been replaced or lost meanwhile.
         */
        if (!isCurrentConnection(expectedGatt, expectedGeneration)) {
            reportUnavailableConnection(expectedGatt, expectedGeneration, onError)
            return null
        }
        val service = services.findService(serviceUuid)
        if (service == null) {
            onError("ServiceNotFound", "BLE service $serviceUuid was not found")
            return null
        }
        val characteristic = service.findCharacteristic(characteristicUuid)
        if (characteristic == null) {
            onError(
                "CharacteristicNotFound",
                "BLE characteristic $characteristicUuid was not found"
            )
            return null
        }
        return GattCharacteristicContext(clientGatt, expectedGeneration, characteristic)
    }

    /**
     * Closes the link without stopping a scan and without raising onDisconnected; a connect in
     * progress ends with OperationCancelled and active monitors report OperationCancelled to their
     * callers.
     */
    fun disconnect() {
        disconnectInternal()
    }

    /**
     * The listener is cleared last so the log lines written during cleanup still reach it.
     */
    fun cleanup() {
        log("info", "开始清理蓝牙资源...")
        stopScan()
        disconnectInternal()
        log("info", "蓝牙资源清理完成")
        listener = null
    }

    /**
     * Cancelling the scope makes later launches on it never run their bodies, so the instance
     * cannot be used after this.
     */
    fun destroy() {
        cleanup()
        scope.cancel()
    }

    /**
     * The generation is bumped first so every in-flight coroutine sees itself as stale even before
     * its cancellation is delivered; then connect, watcher, operations and monitors are cancelled,
     * the flags cleared and the gatt closed.
     */
    private fun disconnectInternal() {
        connectionGeneration.incrementAndGet()
        connectionJob?.cancel()
        connectionJob = null
        disconnectionJob?.cancel()
        disconnectionJob = null
        cancelOperationJobs()
        notificationJobs.values.forEach { it.job.cancel() }
        // Cleared after cancelling, so each cancelled job's remove(key, registration) finds
        // nothing left to remove.
        notificationJobs.clear()
        connectionReady = false
        connectedDeviceId = null
        gatt?.let {
            log("info", "开始断开设备蓝牙连接...")
            closeGatt(it)
            log("info", "设备蓝牙已断开连接")
        }
        gatt = null
    }

    /**
     * disconnect and close each sit in their own runCatching so one failing does not skip the
     * other; the receiver is unregistered only for a gatt still listed in bondedGattAddresses.
     */
    internal fun closeGatt(clientGatt: ClientBleGatt?) {
        if (clientGatt == null) return

        runCatching { clientGatt.disconnect() }
        runCatching { clientGatt.close() }
        bondedGattAddresses.remove(clientGatt)?.let { address ->
            runCatching {
                BondingBroadcastReceiver.unregisterReceiver(context.applicationContext, address)
            }
        }
    }

    /**
     * Builds the Nordic client from native parts so the callback and mutex are shared between the
     * platform gatt and the wrapper. The bonding receiver is registered before connectGatt, with
     * autoConnect false over the LE transport; every failure path unregisters it by address and
     * rethrows. The caller owns the returned gatt and must release it through closeGatt.
     */
    private fun createClientGatt(deviceId: String): ClientBleGatt {
        val bluetoothAdapter = adapter ?: error("Bluetooth is not supported")
        val bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceId)
        val mutex = MutexWrapper()
        val callback = ClientBleGattCallback(CONNECTION_EVENT_BUFFER_SIZE, mutex)
        val serverDevice = RealServerDevice(bluetoothDevice)
        BondingBroadcastReceiver.register(context.applicationContext, serverDevice, callback)

        val bluetoothGatt = try {
            bluetoothDevice.connectGatt(
                context.applicationContext,
                false,
                callback,
                BluetoothDevice.TRANSPORT_LE,
                0
            ) ?: error("Android failed to create BluetoothGatt")
        } catch (throwable: Throwable) {
            runCatching {
                BondingBroadcastReceiver.unregisterReceiver(context.applicationContext, deviceId)
            }
            throw throwable
        }

        return try {
            val nativeApi = NativeClientBleAPI(bluetoothGatt, callback, false, true)
            // The wrapper runs on the manager scope and is recorded with its address so closeGatt
            // can unregister its bonding receiver later.
            ClientBleGatt(nativeApi, scope, mutex, CONNECTION_EVENT_BUFFER_SIZE)
                .also { bondedGattAddresses[it] = deviceId }
        } catch (throwable: Throwable) {
            runCatching { bluetoothGatt.disconnect() }
            runCatching { bluetoothGatt.close() }
            runCatching {
                BondingBroadcastReceiver.unregisterReceiver(context.applicationContext, deviceId)
            }
            throw throwable
        }
    }

    /**
     * Runs the operation as a lazy async on the manager scope rather than the caller's, tracked so
     * teardown can cancel it. On timeout it tears down the connection and throws
     * BleOperationTimeoutException, which is not a CancellationException, so callers' general
     * catch maps it to OperationTimeout.
     */
    internal suspend fun <T> runGattOperationWithTimeout(
        operationName: String,
        expectedGatt: ClientBleGatt,
        expectedGeneration: Long,
        operation: suspend () -> T
    ): T {
        if (!isCurrentConnection(expectedGatt, expectedGeneration)) {
            throw CancellationException("BLE connection was closed or replaced")
        }

        // Lazy start means the job cannot begin before it is tracked; if teardown cancels it,
        // await throws CancellationException to the caller.
        val operationJob = scope.async(start = CoroutineStart.LAZY) {
            operation()
        }
        trackOperationJob(operationJob)
        // The second check covers a teardown that ran between the first check and tracking, which
        // would have missed this job in cancelOperationJobs.
        if (!isCurrentConnection(expectedGatt, expectedGeneration)) {
            operationJob.cancel()
            throw CancellationException("BLE connection was closed or replaced")
        }
        operationJob.start()
        return try {
            withTimeout(GATT_OPERATION_TIMEOUT_MS) {
                operationJob.await()
            }
        } catch (throwable: TimeoutCancellationException) {
            operationJob.cancel()
            disconnectAfterOperationTimeout(
                operationName = operationName,
                expectedGatt = expectedGatt,
                expectedGeneration = expectedGeneration,
                currentOperationJob = coroutineContext[Job]
            )
            throw BleOperationTimeoutException(operationName)
        } finally {
            // Also cancels the operation when the caller itself was cancelled while awaiting.
            if (!operationJob.isCompleted) operationJob.cancel()
        }
    }

    /**
     * Tears down only if the timed-out connection is still the current one; otherwise it logs and
     * leaves the newer connection alone. It mirrors disconnectInternal but spares the calling job
     * and raises onDisconnected.
     */
    private fun disconnectAfterOperationTimeout(
        operationName: String,
        expectedGatt: ClientBleGatt?,
        expectedGeneration: Long,
        currentOperationJob: Job?
    ) {
        if (!isCurrentConnection(expectedGatt, expectedGeneration)) {
            log("warn", "$operationName timed out on a stale BLE connection; current connection was preserved")
            return
        }
        val timedOutGatt = gatt ?: return
        // orEmpty gives an empty id when none was set, and the blank check below then skips the
        // listener call.
        val deviceId = connectedDeviceId.orEmpty()

        connectionGeneration.incrementAndGet()
        disconnectionJob?.cancel()
        disconnectionJob = null
        cancelOperationJobs(except = currentOperationJob)
        // Removing while iterating a ConcurrentHashMap is allowed; its iterator is weakly
        // consistent and does not throw.
        notificationJobs.entries.forEach { (key, monitor) ->
            if (monitor.job !== currentOperationJob) {
                monitor.job.cancel()
                notificationJobs.remove(key, monitor)
            }
        }
        connectionReady = false
        connectedDeviceId = null
        gatt = null
        closeGatt(timedOutGatt)

        val message = "$operationName timed out; BLE connection was closed"
        log("error", message)
        if (deviceId.isNotBlank()) {
            listener?.onDisconnected(deviceId, DEVICE_DISCONNECTED_ERROR_CODE, message)
        }
    }

    /**
     * All four must hold; gatt is compared by reference, so an equal but different client never
     * counts as current.
     */
    private fun isCurrentConnection(
        expectedGatt: ClientBleGatt?,
        expectedGeneration: Long
    ): Boolean =
        connectionReady &&
            expectedGatt != null &&
            gatt === expectedGatt &&
            connectionGeneration.get() == expectedGeneration

    /**
     * A read before any connect has a null expectedGatt and gets NotConnected; after a lost link
     * has nulled gatt, the captured gatt differs and the caller gets OperationCancelled; same gatt
     * and generation with connectionReady false also gives NotConnected.
     */
    private fun reportUnavailableConnection(
        expectedGatt: ClientBleGatt?,
        expectedGeneration: Long,
        onError: (String, String) -> Unit
    ) {
        if (expectedGatt != null &&
            (gatt !== expectedGatt || connectionGeneration.get() != expectedGeneration)
        ) {
            onError("OperationCancelled", "BLE connection was closed or replaced")
        } else {
            onError("NotConnected", "BLE device is not connected")
        }
    }

    /**
     * Tracked before start, so teardown can always find and cancel the job, however quickly it
     * would finish.
     */
    private fun launchTrackedGattOperation(block: suspend () -> Unit) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            block()
        }
        trackOperationJob(job)
        job.start()
    }

    private fun trackOperationJob(job: Job) {
        operationJobs += job
        // Self-removal keeps the set to jobs still running.
        job.invokeOnCompletion { operationJobs.remove(job) }
    }

    /**
     * With an exception the set is not cleared; the spared job removes itself later through its
     * completion handler, as do the cancelled ones.
     */
    internal fun cancelOperationJobs(except: Job? = null) {
        operationJobs.forEach { job ->
            if (job !== except) job.cancel()
        }
        if (except == null) operationJobs.clear()
    }

    /**
     * Extends Exception, not CancellationException, so it passes the cancellation catches and is
     * reported as OperationTimeout.
     */
    internal class BleOperationTimeoutException(operation: String) : Exception("$operation timed out")

    /**
     * The order of checks decides the error code: with the scan grant present but location denied,
     * a scan gets LocationUnauthorized. With requireScanPermissions false, as connect uses, only
     * BLUETOOTH_CONNECT is checked, and only on Android 12+.
     */
    private fun validateBluetooth(
        onError: (String, String) -> Unit,
        requireScanPermissions: Boolean = true
    ): Boolean {
        if (adapter == null) {
            log("warn", "当前设备不支持蓝牙")
            onError("Unsupported", "Bluetooth is not supported on this device")
            return false
        }
        if (requireScanPermissions) {
            val connectGranted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
            val scanGranted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED
            val locationGranted =
                @Suppress("DEPRECATION")
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            if (!connectGranted || !scanGranted) {
                log("warn", "蓝牙权限未授权")
                onError("Unauthorized", "Bluetooth permission is not granted")
                return false
            }
            if (!locationGranted) {
                log("warn", "位置权限未授权")
                onError("LocationUnauthorized", "Location permission is not granted")
                return false
            }
        } else if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            log("warn", "蓝牙权限未授权")
            onError("Unauthorized", "Bluetooth permission is not granted")
            return false
        }
        /**
         * isBluetoothEnabled repeats the connect-permission check, which has already passed by
         * this point.
         */
        if (!isBluetoothEnabled) {
            log("warn", "系统蓝牙未开启")
            onError("PoweredOff", "Bluetooth is powered off")
            return false
        }
        return true
    }

    /**
     * Scans also need system location services switched on, checked after all the permission and
     * adapter checks.
     */
    private fun validateScanPrerequisites(onError: (String, String) -> Unit): Boolean {
        if (!validateBluetooth(onError)) return false
        if (!isLocationServiceEnabled()) {
            log("warn", "系统位置服务未开启，无法扫描蓝牙设备")
            onError("LocationServiceDisabled", "Location service is disabled")
            return false
        }
        return true
    }

    /**
     * Uses LocationManager.isLocationEnabled on Android 9 and later and the LOCATION_MODE setting
     * before that; any exception gives false, which blocks scanning.
     */
    private fun isLocationServiceEnabled(): Boolean =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                    ?.isLocationEnabled == true
            } else {
                @Suppress("DEPRECATION")
                Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
                ) != Settings.Secure.LOCATION_MODE_OFF
            }
        }.getOrDefault(false)

    /**
     * Takes the first stack frame whose class name contains "BLEConnect" and whose method is not
     * log, cutting the name at the first "$", so a name like "a$b" becomes "a". The stack trace is
     * built even when no listener is set.
     */
    internal fun log(level: String, message: String) {
        val caller = Throwable().stackTrace
            .firstOrNull {
                it.className.contains("BLEConnect") && it.methodName != "log"
            }
            ?.methodName
            ?.substringBefore("$")
            .orEmpty()
        listener?.onLog(level, message, caller)
    }

    /**
     * The UUIDs are public so callers can pass the same values to read, write and monitor;
     * PROVISIONING_NOTIFY_UUID is not used inside this class.
     */
    companion object {
        val PROVISIONING_SERVICE_UUID: UUID =
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val PROVISIONING_WRITE_UUID: UUID =
            UUID.fromString("00005a37-0000-1000-8000-00805f9b34fb")
        val PROVISIONING_NOTIFY_UUID: UUID =
            UUID.fromString("00005a38-0000-1000-8000-00805f9b34fb")
        /**
         * Attempts per connect call; the pause after attempt n is n seconds.
         */
        private const val MAX_CONNECT_ATTEMPTS = 3
        /**
         * Applied separately to the link wait and the MTU request in each attempt, not to the
         * whole connect.
         */
        private const val CONNECT_TIMEOUT_MS = 30_000L
        /**
         * The one code passed to every onDisconnected call.
         */
        internal const val DEVICE_DISCONNECTED_ERROR_CODE = 201
        /**
         * Passed to both the callback and the ClientBleGatt built in createClientGatt.
         */
        private const val CONNECTION_EVENT_BUFFER_SIZE = 10
        private const val SERVICE_DISCOVERY_TIMEOUT_MS = 15_000L
        /**
         * Bounds each read, write, subscription and on-demand discovery; exceeding it closes the
         * whole connection.
         */
        private const val GATT_OPERATION_TIMEOUT_MS = 15_000L
    }
}
