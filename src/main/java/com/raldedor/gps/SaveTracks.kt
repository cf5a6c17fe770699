/*
 * Saves the track list held in the state through TrackStorage.
 */
package com.raldedor.gps

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun saveTracks(context: Context, tracks: MutableState<List<Track>>) {
    TrackStorage.save(context, tracks.value)
}
