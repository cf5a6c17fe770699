/*
 * Keeps six app settings in StateFlows that mirror a private SharedPreferences file. load fills
 * the flows from storage once; it falls back to a default when a value is missing or no longer
 * names an enum constant. Each setter changes its flow first and then queues the preference write
 * with apply. The flows hold their defaults until load runs, so readers see defaults before that
 * call.
 */
package com.raldedor.gps

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton de configuración de la app. Persiste con SharedPreferences. Los StateFlows son globales
 * (en memoria): cambiar un valor actualiza todos los collectors inmediatamente.
 */
object SettingsManager {

    /**
     * load and every setter open this same preferences name; a mismatch would split reads and
     * writes across two files.
     */
    private const val PREFS_NAME = "raldedor_gps_settings"
    /**
     * Enum settings are stored by constant name, so renaming a constant makes the stored string
     * fail valueOf in load and revert to its default.
     */
    private const val KEY_COORD_FORMAT = "coordinate_format"
    private const val KEY_DATUM = "datum_label"
    private const val KEY_UTM_ZONE = "utm_zone_override"
    private const val KEY_UTM_HEMISPHERE = "utm_hemisphere_override"
    private const val KEY_UNIT_SYSTEM = "unit_system"
    private const val KEY_MAP_LAYER = "map_layer"

    // Valores sentinel para UTM override en SharedPreferences
    // -1 = automático / hemisferio = 0 = sur / 1 = norte
    private const val ZONE_AUTO = -1
    /**
     * SharedPreferences has no nullable boolean, so the Boolean? override is encoded as one of
     * these three ints.
     */
    private const val HEMISPHERE_AUTO = -1
    private const val HEMISPHERE_SOUTH = 0
    private const val HEMISPHERE_NORTH = 1

    /**
     * These initial values are what collectors see before load runs and whenever a stored value
     * can't be used.
     */
    private val _coordinateFormat = MutableStateFlow(CoordinateFormat.DECIMAL)
    val coordinateFormat: StateFlow<CoordinateFormat> = _coordinateFormat.asStateFlow()

    private val _datum = MutableStateFlow(DatumLabel.WGS84)
    val datum: StateFlow<DatumLabel> = _datum.asStateFlow()

    /** null = zona automática */
    private val _utmZoneOverride = MutableStateFlow<Int?>(null)
    /**
     * setUtmZoneOverride stores any Int it gets, but load turns a stored value outside 1..60 back
     * into null.
     */
    val utmZoneOverride: StateFlow<Int?> = _utmZoneOverride.asStateFlow()

    /** null = hemisferio automático */
    private val _utmHemisphereOverride = MutableStateFlow<Boolean?>(null)
    /**
     * true means north and false means south.
     */
    val utmHemisphereOverride: StateFlow<Boolean?> = _utmHemisphereOverride.asStateFlow()

    private val _unitSystem = MutableStateFlow(UnitSystem.METRICO)
    val unitSystem: StateFlow<UnitSystem> = _unitSystem.asStateFlow()

    private val _mapLayer = MutableStateFlow(MapLayer.CALLES)
    val mapLayer: StateFlow<MapLayer> = _mapLayer.asStateFlow()

    /**
     * Set before reading, so a read that fails is not retried on a later call.
     */
    private var loaded = false

    /** Carga todos los valores desde SharedPreferences. Idempotente. */
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        // If getSharedPreferences throws, the flows keep the defaults they had.
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The ?: covers a null from getString, and the inner catch covers valueOf rejecting an
            // unknown name; both give DECIMAL.
            _coordinateFormat.value =
                    try {
                        CoordinateFormat.valueOf(
                                prefs.getString(KEY_COORD_FORMAT, CoordinateFormat.DECIMAL.name)
                                        ?: CoordinateFormat.DECIMAL.name
                        )
                    } catch (_: Exception) {
                        CoordinateFormat.DECIMAL
                    }

            _datum.value =
                    try {
                        DatumLabel.valueOf(
                                prefs.getString(KEY_DATUM, DatumLabel.WGS84.name)
                                        ?: DatumLabel.WGS84.name
                        )
                    } catch (_: Exception) {
                        DatumLabel.WGS84
                    }

            // E.g. a stored 14 gives 14, while 0, 61 or the missing-key default of -1 all give
            // null.
            _utmZoneOverride.value =
                    prefs.getInt(KEY_UTM_ZONE, ZONE_AUTO)
                            .let { if (it == ZONE_AUTO || it !in 1..60) null else it }

            _utmHemisphereOverride.value =
                    when (prefs.getInt(KEY_UTM_HEMISPHERE, HEMISPHERE_AUTO)) {
                        HEMISPHERE_NORTH -> true
                        HEMISPHERE_SOUTH -> false
                        else -> null
                    }

            _unitSystem.value =
                    try {
                        UnitSystem.valueOf(
                                prefs.getString(KEY_UNIT_SYSTEM, UnitSystem.METRICO.name)
                                        ?: UnitSystem.METRICO.name
                        )
                    } catch (_: Exception) {
                        UnitSystem.METRICO
                    }

            _mapLayer.value =
                    try {
                        MapLayer.valueOf(
                                prefs.getString(KEY_MAP_LAYER, MapLayer.CALLES.name)
                                        ?: MapLayer.CALLES.name
                        )
                    } catch (_: Exception) {
                        MapLayer.CALLES
                    }
        } catch (_: Exception) {
            // Ignorar y mantener los valores por defecto.
        }
    }

    fun setMapLayer(context: Context, layer: MapLayer) {
        // The flow changes before the write, so collectors get the new layer even if
        // getSharedPreferences throws.
        _mapLayer.value = layer
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_MAP_LAYER, layer.name)
                    .apply()
        } catch (_: Exception) {}
    }

    fun setUnitSystem(context: Context, system: UnitSystem) {
        _unitSystem.value = system
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_UNIT_SYSTEM, system.name)
                    .apply()
        } catch (_: Exception) {}
    }

    /** Pasar null para volver a modo automático. */
    fun setUtmZoneOverride(context: Context, zone: Int?) {
        // null is written as ZONE_AUTO because putInt needs a non-null value, and load maps -1
        // back to null.
        _utmZoneOverride.value = zone
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_UTM_ZONE, zone ?: ZONE_AUTO)
                    .apply()
        } catch (_: Exception) {}
    }

    /** Pasar null para volver a modo automático. */
    fun setUtmHemisphereOverride(context: Context, north: Boolean?) {
        _utmHemisphereOverride.value = north
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(
                            KEY_UTM_HEMISPHERE,
                            when (north) {
                                true -> HEMISPHERE_NORTH
                                false -> HEMISPHERE_SOUTH
                                null -> HEMISPHERE_AUTO
                            }
                    )
                    .apply()
        } catch (_: Exception) {}
    }

    fun setCoordinateFormat(context: Context, format: CoordinateFormat) {
        // Same pattern as the other setters: memory first, then an apply write whose failure is
        // ignored.
        _coordinateFormat.value = format
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_COORD_FORMAT, format.name)
                    .apply()
        } catch (_: Exception) {}
    }

    fun setDatum(context: Context, datum: DatumLabel) {
        _datum.value = datum
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_DATUM, datum.name)
                    .apply()
        } catch (_: Exception) {}
    }
}
