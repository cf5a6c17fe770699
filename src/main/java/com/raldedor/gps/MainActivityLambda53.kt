package com.raldedor.gps

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Row content for a LazyListScope receiver. Both launchers take a String and report a Boolean. The
 * Bluetooth server flag and device names are MutableState, so changes made through them persist
 * beyond this instance.
 */
class MainActivityLambda53(
    val `$routeStats`: List<RouteStat>,
    val `$miniMaxLabel`: String,
    val `$onDismiss`: () -> Unit,
    val `$context`: Context,
    val `$selectedRouteStat`: List<PendingPermissionAction>,
    val `$pendingPermissionAction`: MutableState<PendingPermissionAction?>,
    val `$weatherAlertsEnabled`: MutableState<Boolean>,
    val `$startLauncher`: ManagedActivityResultLauncher<String, Boolean>,
    val `$bluetoothStartLauncher`: ManagedActivityResultLauncher<String, Boolean>,
    val `$bluetoothScanLauncher`: List<PeerDevice>,
    val `$isBluetoothServerOpen`: MutableState<Boolean>,
    val `$bluetoothServerDeviceName`: MutableState<String>,
    val `$bluetoothClientDeviceName`: MutableState<String>,
    val `$onStartRecording`: (String) -> Unit,
    val `$trackRecordings`: List<RecordedRoute>,
) : Function1<LazyListScope, Unit> {
    /**
     * The receiver follows the fifteen captured values. Keep this order aligned with the target's
     * parameters.
     */
    override fun invoke(`$this$Dialog`: LazyListScope): Unit = `$r8$lambda$nW7tsI7hBU8txwP4cBHBe7Dyfms`(`$routeStats`,
        `$miniMaxLabel`, `$onDismiss`, `$context`, `$selectedRouteStat`, `$pendingPermissionAction`, `$weatherAlertsEnabled`,
        `$startLauncher`, `$bluetoothStartLauncher`, `$bluetoothScanLauncher`, `$isBluetoothServerOpen`,
        `$bluetoothServerDeviceName`, `$bluetoothClientDeviceName`, `$onStartRecording`, `$trackRecordings`,
        `$this$Dialog`)
}
