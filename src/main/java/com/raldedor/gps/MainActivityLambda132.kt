package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Same fields as MainActivityLambda133 and 134. Only the function called on invoke differs, so the
 * three cannot stand in for each other.
 */
class MainActivityLambda132(
    val `$startRequests`: List<PendingPermissionAction>,
    val `$requiredPermissions`: List<PendingPermissionAction>,
    val `$onCenterLocation`: List<MapAction>,
    val `$onChangeRecording`: List<PendingPermissionAction>,
    val `$onLaunchSaveRecording`: List<MapAction>,
    val `$context`: Context,
    val `$pendingPermissionAction`: MutableState<PendingPermissionAction?>,
) : () -> Unit {
    override fun invoke(): Unit = `$r8$lambda$EKitvFgWvtE2mJ959Mg_2Jom670`(`$startRequests`, `$requiredPermissions`,
        `$onCenterLocation`, `$onChangeRecording`, `$onLaunchSaveRecording`, `$context`, `$pendingPermissionAction`)
}
