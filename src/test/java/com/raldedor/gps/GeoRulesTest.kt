/*
 * Checks the pure geodesy and formatting functions against hand-computed values: spherical
 * distances, polygon area and perimeter, UTM projection with its overrides and the Norway zone
 * rule, and the coordinate, distance, area, speed, duration and timestamp formatters. Tolerances
 * match each quantity: centimetres for distances, tens of square metres for area, millimetres or
 * centimetres for UTM.
 */
package com.raldedor.gps

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class GeoRulesTest {

    // 100 m expressed in degrees on the 6371008.8 m sphere (one degree = 111195.08 m).
    private val d = 100.0 / 111195.0802335

    @Test
    fun distancesAreasAndPerimeters() {
        // One degree of arc on the mean-radius sphere: 6371008.8 * pi / 180.
        assertEquals(111195.08, distanceMeters(10.0, 20.0, 11.0, 20.0), 0.01)
        // The short way across the antimeridian.
        assertEquals(111195.08, distanceMeters(0.0, 179.5, 0.0, -179.5), 0.01)

        // A 100 m square with one corner at the origin; reversing its order must give the same
        // unsigned area.
        val square = listOf(TrackPoint(0.0, 0.0), TrackPoint(d, 0.0), TrackPoint(d, d), TrackPoint(0.0, d))
        assertEquals(10000.0, polygonAreaSquareMeters(square), 50.0)
        assertEquals(10000.0, polygonAreaSquareMeters(square.reversed()), 50.0)
        // The perimeter closes the ring, four sides of 100 m; the track distance leaves out the
        // closing side, so 300 m.
        assertEquals(400.0, polygonPerimeterMeters(square), 0.01)
        assertEquals(300.0, trackDistanceMeters(square), 0.01)
        // Two points enclose no area, while the closed perimeter goes there and back: 200 m.
        assertEquals(0.0, polygonAreaSquareMeters(square.take(2)), 0.0)
        assertEquals(200.0, polygonPerimeterMeters(square.take(2)), 0.01)
    }

    @Test
    fun utmConversion() {
        // On a central meridian at the equator: exactly the false origin.
        val origin = latLonToUtm(0.0, 3.0, null, null)
        // Zone from longitude: floor((3 + 180) / 6) + 1 = 31.
        assertEquals(31, origin.zone)
        assertEquals(500000.0, origin.easting, 1e-6)
        assertEquals(0.0, origin.northing, 1e-6)
        // 45°N on the zone 32 meridian: k0 times the WGS84 meridian arc 4984944.378 m.
        val north45 = latLonToUtm(45.0, 9.0, null, null)
        assertEquals(32, north45.zone)
        assertEquals(500000.0, north45.easting, 0.001)
        assertEquals(4982950.400, north45.northing, 0.001)
        // Off-meridian references, from the USGS (Snyder 1987) series computed separately.
        val mexico = latLonToUtm(19.4326, -99.1332, null, null)
        // floor((-99.1332 + 180) / 6) + 1 = floor(13.48) + 1 = 14.
        assertEquals(14, mexico.zone)
        assertEquals(486017.331, mexico.easting, 0.01)
        assertEquals(2148700.220, mexico.northing, 0.01)
        val sydney = latLonToUtm(-33.8688, 151.2093, null, null)
        assertEquals(56, sydney.zone)
        assertFalse(sydney.hemisphereNorth)
        assertEquals(334368.634, sydney.easting, 0.01)
        assertEquals(6250948.345, sydney.northing, 0.01)
        // Overrides, and the Norway exception.
        assertEquals(2148700.220 + 10000000.0, latLonToUtm(19.4326, -99.1332, null, false).northing, 0.01)
        // A zone override is used even though the point lies in zone 14.
        assertEquals(13, latLonToUtm(19.4326, -99.1332, 13, null).zone)
        // At 60°N, 5°E the regular zone would be 31; the exception puts it in 32.
        assertEquals(32, latLonToUtm(60.0, 5.0, null, null).zone)
    }

    @Test
    fun coordinateAndUnitFormatting() {
        val dec = coordinateDisplay(19.4326, -99.1332, CoordinateFormat.DECIMAL, null, null)
        assertEquals(CoordinateDisplay("Latitud", "19.432600°", "Longitud", "-99.133200°", null), dec)
        // 0.4326° = 25' 57.36"; 0.1332° = 7' 59.52".
        val dms = coordinateDisplay(19.4326, -99.1332, CoordinateFormat.DMS, null, null)
        assertEquals("19°25'57.36\" N", dms.value1)
        assertEquals("99°07'59.52\" W", dms.value2)
        // -10.9999999° leaves 59.99964 seconds, which round to 60.00 and carry into the next
        // degree.
        assertEquals("11°00'00.00\" S", coordinateDisplay(-10.9999999, 0.0, CoordinateFormat.DMS, null, null).value1)
        val utm = coordinateDisplay(19.4326, -99.1332, CoordinateFormat.UTM, null, null)
        // UTM values are rounded to centimetres and carry a zone note, N for the northern
        // hemisphere.
        assertEquals(CoordinateDisplay("Este (X)", "486017.33 m", "Norte (Y)", "2148700.22 m", "Zona 14N"), utm)
        // One missing coordinate is enough for dashes in both values and no zone note.
        val none = coordinateDisplay(null, -99.0, CoordinateFormat.UTM, null, null)
        assertEquals("—", none.value1)
        assertEquals("—", none.value2)
        assertNull(none.zoneNote)

        assertEquals("12.3 m", formatDistanceUnit(12.34, UnitSystem.METRICO))
        // 1234 m shows as kilometres with two decimals.
        assertEquals("1.23 km", formatDistanceUnit(1234.0, UnitSystem.METRICO))
        // 12.3 m × 3.28084 = 40.35 ft; 2000 m ÷ 1609.344 = 1.243 mi.
        assertEquals("40.4 ft", formatDistanceUnit(12.3, UnitSystem.IMPERIAL))
        assertEquals("1.24 mi", formatDistanceUnit(2000.0, UnitSystem.IMPERIAL))
        // 9999 m² stays in square metres, while 12345 m² ÷ 10000 = 1.2345 ha.
        assertEquals("9999.0 m²", formatAreaUnit(9999.0, UnitSystem.METRICO))
        assertEquals("1.2345 ha", formatAreaUnit(12345.0, UnitSystem.METRICO))
        // 100 m² × 10.7639 = 1076.39 ft²; 5000 m² ÷ 4046.86 = 1.2355 ac.
        assertEquals("1076.4 ft²", formatAreaUnit(100.0, UnitSystem.IMPERIAL))
        assertEquals("1.2355 ac", formatAreaUnit(5000.0, UnitSystem.IMPERIAL))
        assertEquals("—", formatSpeedUnit(null, UnitSystem.METRICO))
        // Speed comes in km/h and is converted for imperial: 100 ÷ 1.609344 = 62.14 mph.
        assertEquals("12.5", formatSpeedUnit(12.46, UnitSystem.METRICO))
        assertEquals("62.1", formatSpeedUnit(100.0, UnitSystem.IMPERIAL))
        assertEquals("mph", speedUnitLabel(UnitSystem.IMPERIAL))
        assertEquals("01:02:03", formatDuration(3723))
        // Hours do not wrap at 24: 360000 s is 100 hours.
        assertEquals("100:00:00", formatDuration(360000))
        // Built in the default time zone, so the expected text is local time, day before month,
        // with zero padding.
        val cal = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 7, 8, 9) }
        assertEquals("05/03/2024 07:08:09", formatTimestamp(cal.timeInMillis))
    }
}
