package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Same fields as MainActivityLambda132 and 134. Only the invoked function differs, so swapping one
 * for another changes behaviour.
 */
class MainActivityLambda133(
    val `$startRequests`: List<PendingPermissionAction>,
    val `$requiredPermissions`: List<PendingPermissionAction>,
    val `$onCenterLocation`: List<MapAction>,
    val `$onChangeRecording`: List<PendingPermissionAction>,
    val `$onLaunchSaveRecording`: List<MapAction>,
    val `$context`: Context,
    val `$pendingPermissionAction`: MutableState<PendingPermissionAction?>,
) : () -> Unit {
    override fun invoke(): Unit = `$r8$lambda$DTz_9Rp_tOS6cXYh_H4RiX711W8`(`$startRequests`, `$requiredPermissions`,
        `$onCenterLocation`, `$onChangeRecording`, `$onLaunchSaveRecording`, `$context`, `$pendingPermissionAction`)
}
