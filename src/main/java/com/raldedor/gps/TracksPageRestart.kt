/*
 * Stores every argument of a tracks page call so the call can be run again: invoking it with a
 * Composer and an Int passes the saved values, including live track points, to tracksPageRestart.
 */
package com.raldedor.gps

import androidx.compose.runtime.Composer

/**
 * Each rerun receives the same list references and callbacks given at construction, plus the
 * changed, changed1 and defaults Ints as they were.
 */
public class TracksPageRestart(
    @JvmField public val gpsData: GpsData,
    @JvmField public val tracks: List<*>,
    @JvmField public val liveTrackPoints: List<*>,
    @JvmField public val selectedId: Int?,
    @JvmField public val onBack: Function0<*>,
    @JvmField public val onSave: Function1<*, *>,
    @JvmField public val onViewRoute: Function1<*, *>,
    @JvmField public val onDelete: Function1<*, *>,
    @JvmField public val projects: List<*>,
    @JvmField public val help: Function2<*, *, *>,
    @JvmField public val activityTypeOptions: List<*>,
    @JvmField public val changed: Int,
    @JvmField public val changed1: Int,
    @JvmField public val defaults: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, force: Any?): Any? {
        // Casts are unchecked: a first argument that is not a Composer, or a second that is not an
        // Int, fails with an exception.
        return tracksPageRestart(
            this.gpsData,
            this.tracks,
            this.liveTrackPoints,
            this.selectedId,
            this.onBack,
            this.onSave,
            this.onViewRoute,
            this.onDelete,
            this.projects,
            this.help,
            this.activityTypeOptions,
            this.changed,
            this.changed1,
            this.defaults,
            composer as Composer,
            force as Int
        )
    }
}
