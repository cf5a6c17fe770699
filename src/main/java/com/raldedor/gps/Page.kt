/*
 * Fixed set of twelve page identifiers, from MAPA through CONFIGURACION.
 */
package com.raldedor.gps

enum class Page { MAPA, BRUJULA, RUTA, DATOS, GPS, RADAR, MENU, WAYPOINTS, TRACKS, POLIGONO, PROYECTOS, CONFIGURACION }
