package com.raldedor.gps

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

// ── Geometry on the WGS84 ellipsoid and a spherical Earth ───────────────────

/** Mean Earth radius (IUGG), used for distances, bearings and areas. */
private const val EARTH_RADIUS_M = 6371008.8

// WGS84 ellipsoid and UTM constants.
private const val WGS84_A = 6378137.0
private const val WGS84_F = 1.0 / 298.257223563
private const val UTM_K0 = 0.9996
private const val UTM_FALSE_EASTING = 500000.0
private const val UTM_FALSE_NORTHING_SOUTH = 10000000.0

private const val METERS_PER_FOOT = 0.3048
private const val METERS_PER_MILE = 1609.344
private const val SQUARE_METERS_PER_ACRE = 4046.8564224
private const val KMH_PER_MPH = 1.609344

private fun Double.rad(): Double = Math.toRadians(this)

/** Wraps an angle in degrees into [-180, 180), so edges across the antimeridian stay short. */
private fun wrap180(deg: Double): Double = deg - 360.0 * floor((deg + 180.0) / 360.0)

/** Wraps an angle in degrees into [0, 360). */
private fun wrap360(deg: Double): Double = deg - 360.0 * floor(deg / 360.0)

/** Great-circle (haversine) distance in metres. */
fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = (lat2 - lat1).rad()
    val dLon = wrap180(lon2 - lon1).rad()
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1.rad()) * cos(lat2.rad()) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1 - h))
}

/** Initial bearing from point 1 towards point 2, in degrees clockwise from north, 0 to 360. */
private fun initialBearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val phi1 = lat1.rad()
    val phi2 = lat2.rad()
    val dLon = wrap180(lon2 - lon1).rad()
    val y = sin(dLon) * cos(phi2)
    val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
    return wrap360(Math.toDegrees(atan2(y, x)))
}

/** Sum of the distances between consecutive points; the track is not closed. */
fun trackDistanceMeters(points: List<TrackPoint>): Double =
    points.zipWithNext { a, b -> distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude) }
        .sum()

/** The vertices of a polygon ring; a repeated closing vertex is dropped. */
private fun ring(points: List<TrackPoint>): List<TrackPoint> {
    if (points.size > 1) {
        val first = points.first()
        val last = points.last()
        if (first.latitude == last.latitude && first.longitude == last.longitude) {
            return points.dropLast(1)
        }
    }
    return points
}

/**
 * Area of the closed ring on the sphere (Chamberlain and Duquette, "Some algorithms for polygons
 * on a sphere", 2007). Fewer than 3 vertices give 0; the result does not depend on the ring's
 * orientation.
 */
fun polygonAreaSquareMeters(points: List<TrackPoint>): Double {
    val r = ring(points)
    if (r.size < 3) return 0.0
    var sum = 0.0
    for (i in r.indices) {
        val p1 = r[i]
        val p2 = r[(i + 1) % r.size]
        sum += wrap180(p2.longitude - p1.longitude).rad() *
            (2 + sin(p1.latitude.rad()) + sin(p2.latitude.rad()))
    }
    return abs(sum * EARTH_RADIUS_M * EARTH_RADIUS_M / 2)
}

/** Length of the closed ring, including the edge from the last vertex back to the first. */
fun polygonPerimeterMeters(points: List<TrackPoint>): Double {
    val r = ring(points)
    if (r.size < 2) return 0.0
    return trackDistanceMeters(r) +
        distanceMeters(r.last().latitude, r.last().longitude, r.first().latitude, r.first().longitude)
}

/**
 * One row per vertex (numbered from 1): the distance and azimuth to the next vertex, the last
 * vertex pointing back to the first, and the interior angle of the closed polygon at the vertex.
 * Works for clockwise and counter-clockwise rings. Fewer than 3 vertices give no rows.
 */
fun constructionTable(points: List<TrackPoint>): List<ConstructionTableRow> {
    val r = ring(points)
    val n = r.size
    if (n < 3) return emptyList()
    // Signed shoelace area in a local plane (x east, y north): positive means counter-clockwise.
    val meanLat = r.sumOf { it.latitude } / n
    val lon0 = r.first().longitude
    var twiceArea = 0.0
    for (i in 0 until n) {
        val a = r[i]
        val b = r[(i + 1) % n]
        val ax = wrap180(a.longitude - lon0) * cos(meanLat.rad())
        val bx = wrap180(b.longitude - lon0) * cos(meanLat.rad())
        twiceArea += ax * b.latitude - bx * a.latitude
    }
    val counterClockwise = twiceArea > 0
    return (0 until n).map { i ->
        val p = r[i]
        val next = r[(i + 1) % n]
        val prev = r[(i - 1 + n) % n]
        val toNext = initialBearingDeg(p.latitude, p.longitude, next.latitude, next.longitude)
        val toPrev = initialBearingDeg(p.latitude, p.longitude, prev.latitude, prev.longitude)
        // Walking clockwise the interior lies to the right: turning clockwise from the next edge
        // reaches the previous one through the interior. Counter-clockwise is the other way.
        val interior = if (counterClockwise) wrap360(toNext - toPrev) else wrap360(toPrev - toNext)
        ConstructionTableRow(
            vertex = i + 1,
            latitude = p.latitude,
            longitude = p.longitude,
            distanceToNextM = distanceMeters(p.latitude, p.longitude, next.latitude, next.longitude),
            azimuthToNextDeg = toNext,
            interiorAngleDeg = interior
        )
    }
}

// ── UTM ──────────────────────────────────────────────────────────────────────

/** Standard zone of a position, with the Norway (32V) and Svalbard (31X-37X) exceptions. */
private fun utmZone(lat: Double, lon: Double): Int {
    val lonW = wrap180(lon)
    if (lat >= 56.0 && lat < 64.0 && lonW >= 3.0 && lonW < 12.0) return 32
    if (lat >= 72.0 && lat < 84.0 && lonW >= 0.0 && lonW < 42.0) {
        return when {
            lonW < 9.0 -> 31
            lonW < 21.0 -> 33
            lonW < 33.0 -> 35
            else -> 37
        }
    }
    return (floor((lonW + 180.0) / 6.0).toInt() + 1).coerceIn(1, 60)
}

/**
 * WGS84 to UTM with the Krüger series to sixth order in n (Karney 2011, "Transverse Mercator with
 * an accuracy of a few nanometers"). A null override means automatic: the zone from the
 * position, and the north hemisphere for latitudes from 0 up. A forced zone may lie far from the
 * position; the result is then the extended projection of that zone.
 */
fun latLonToUtm(
    lat: Double,
    lon: Double,
    zoneOverride: Int?,
    hemisphereOverride: Boolean?
): UtmCoordinate {
    val zone = zoneOverride ?: utmZone(lat, lon)
    val north = hemisphereOverride ?: (lat >= 0.0)
    val centralMeridian = zone * 6.0 - 183.0

    val n = WGS84_F / (2 - WGS84_F)
    val n2 = n * n
    val n3 = n2 * n
    val n4 = n3 * n
    val n5 = n4 * n
    val n6 = n5 * n
    // Rectifying radius and the series coefficients alpha1..alpha6.
    val bigA = WGS84_A / (1 + n) * (1 + n2 / 4 + n4 / 64 + n6 / 256)
    val alpha = doubleArrayOf(
        n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180 - 127 * n5 / 288 + 7891 * n6 / 37800,
        13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440 + 281 * n5 / 630 - 1983433 * n6 / 1935360,
        61 * n3 / 240 - 103 * n4 / 140 + 15061 * n5 / 26880 + 167603 * n6 / 181440,
        49561 * n4 / 161280 - 179 * n5 / 168 + 6601661 * n6 / 7257600,
        34729 * n5 / 80640 - 3418889 * n6 / 1995840,
        212378941 * n6 / 319334400
    )
    val e = sqrt(WGS84_F * (2 - WGS84_F))

    val phi = lat.rad()
    val lambda = wrap180(lon - centralMeridian).rad()
    val sinPhi = sin(phi)
    // Conformal latitude as its tangent, then the spherical transverse Mercator coordinates.
    val t = sinh(atanh(sinPhi) - e * atanh(e * sinPhi))
    val xiPrime = atan2(t, cos(lambda))
    val etaPrime = atanh(sin(lambda) / sqrt(1 + t * t))
    var xi = xiPrime
    var eta = etaPrime
    for (j in 1..6) {
        xi += alpha[j - 1] * sin(2 * j * xiPrime) * cosh(2 * j * etaPrime)
        eta += alpha[j - 1] * cos(2 * j * xiPrime) * sinh(2 * j * etaPrime)
    }
    return UtmCoordinate(
        zone = zone,
        hemisphereNorth = north,
        easting = UTM_FALSE_EASTING + UTM_K0 * bigA * eta,
        northing = (if (north) 0.0 else UTM_FALSE_NORTHING_SOUTH) + UTM_K0 * bigA * xi
    )
}

// ── Display formatting (Spanish labels, Locale.US digits) ───────────────────

private const val NO_VALUE = "—"

/** Degrees, minutes and seconds with two decimals, rounded once so 59.995" carries over. */
private fun formatDms(value: Double, positive: String, negative: String): String {
    val centiSeconds = (abs(value) * 360000.0).roundToLong()
    val degrees = centiSeconds / 360000
    val minutes = (centiSeconds % 360000) / 6000
    val seconds = (centiSeconds % 6000) / 100.0
    val hemisphere = if (value < 0) negative else positive
    return String.format(Locale.US, "%d°%02d'%05.2f\" %s", degrees, minutes, seconds, hemisphere)
}

/**
 * The two lines shown for a position in the chosen format. UTM adds the zone as zoneNote; the
 * other formats and a missing position have none. A missing latitude or longitude shows "—".
 */
fun coordinateDisplay(
    lat: Double?,
    lon: Double?,
    format: CoordinateFormat,
    zoneOverride: Int?,
    hemisphereOverride: Boolean?
): CoordinateDisplay {
    val label1 = if (format == CoordinateFormat.UTM) "Este (X)" else "Latitud"
    val label2 = if (format == CoordinateFormat.UTM) "Norte (Y)" else "Longitud"
    if (lat == null || lon == null) {
        return CoordinateDisplay(label1, NO_VALUE, label2, NO_VALUE, null)
    }
    return when (format) {
        CoordinateFormat.DECIMAL -> CoordinateDisplay(
            label1, String.format(Locale.US, "%.6f°", lat),
            label2, String.format(Locale.US, "%.6f°", lon),
            null
        )
        CoordinateFormat.DMS -> CoordinateDisplay(
            label1, formatDms(lat, "N", "S"),
            label2, formatDms(lon, "E", "W"),
            null
        )
        CoordinateFormat.UTM -> {
            val utm = latLonToUtm(lat, lon, zoneOverride, hemisphereOverride)
            CoordinateDisplay(
                label1, String.format(Locale.US, "%.2f m", utm.easting),
                label2, String.format(Locale.US, "%.2f m", utm.northing),
                "Zona ${utm.zone}${if (utm.hemisphereNorth) "N" else "S"}"
            )
        }
    }
}

/** Local date and time as dd/MM/yyyy HH:mm:ss, in the device's time zone. */
fun formatTimestamp(millis: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Date(millis))

/** Metres below 1 km, else km; feet below 1 mile, else miles. */
fun formatDistanceUnit(meters: Double, unit: UnitSystem): String =
    when (unit) {
        UnitSystem.METRICO ->
            if (meters < 1000.0) String.format(Locale.US, "%.1f m", meters)
            else String.format(Locale.US, "%.2f km", meters / 1000.0)
        UnitSystem.IMPERIAL ->
            if (meters < METERS_PER_MILE) String.format(Locale.US, "%.1f ft", meters / METERS_PER_FOOT)
            else String.format(Locale.US, "%.2f mi", meters / METERS_PER_MILE)
    }

/** Square metres below 1 ha, else hectares; square feet below 1 acre, else acres. */
fun formatAreaUnit(m2: Double, unit: UnitSystem): String =
    when (unit) {
        UnitSystem.METRICO ->
            if (m2 < 10000.0) String.format(Locale.US, "%.1f m²", m2)
            else String.format(Locale.US, "%.4f ha", m2 / 10000.0)
        UnitSystem.IMPERIAL ->
            if (m2 < SQUARE_METERS_PER_ACRE) {
                String.format(Locale.US, "%.1f ft²", m2 / (METERS_PER_FOOT * METERS_PER_FOOT))
            } else {
                String.format(Locale.US, "%.4f ac", m2 / SQUARE_METERS_PER_ACRE)
            }
    }

/** The number only, one decimal; speedUnitLabel gives the unit. No speed shows "—". */
fun formatSpeedUnit(kmh: Double?, unit: UnitSystem): String {
    if (kmh == null || kmh.isNaN()) return NO_VALUE
    val value = if (unit == UnitSystem.IMPERIAL) kmh / KMH_PER_MPH else kmh
    return String.format(Locale.US, "%.1f", value)
}

fun speedUnitLabel(unit: UnitSystem): String =
    when (unit) {
        UnitSystem.METRICO -> "km/h"
        UnitSystem.IMPERIAL -> "mph"
    }

/** HH:MM:SS; hours keep counting past 99 and a negative duration shows 00:00:00. */
fun formatDuration(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
}
