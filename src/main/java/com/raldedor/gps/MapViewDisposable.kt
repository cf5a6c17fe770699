/*
 * Pauses, then detaches, the osmdroid MapView when its Compose effect is disposed.
 */
package com.raldedor.gps

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapViewDisposable(private val map: MapView) : DisposableEffectResult { override fun dispose() { map.onPause(); map.onDetach() } }
