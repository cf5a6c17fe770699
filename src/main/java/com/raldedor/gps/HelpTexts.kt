/*
 * Keeps the Spanish help text for each module of the app as compile-time string constants in one
 * object, one constant per module name. The strings are plain prose with escaped quotes around
 * on-screen labels. Because they are const val, any reference is inlined at compile time, so
 * changed wording takes effect only after dependent code is recompiled.
 */
package com.raldedor.gps

object HelpTexts {
    /**
     * Describes the external receiver and the fallback to the phone GPS. It tells users that HDOP
     * reflects satellite geometry rather than a precision in metres, and it quotes a button label
     * that should match the one on screen.
     */
    const val GPS = "Conecta el receptor GNSS externo (Garmin GLO 2 u otro) por Bluetooth y muestra el estado de la señal: tipo de FIX, número de satélites, HDOP (geometría de los satélites, no una precisión en metros) y su interpretación de calidad. Si no hay receptor conectado, la app sigue funcionando con el GPS interno del teléfono. Toca \"VER RADAR COMPLETO\" para una vista ampliada de los satélites."
    const val RADAR = "Representa gráficamente los satélites que el receptor GNSS está usando en este momento: la posición en el círculo indica su elevación y azimut, y el color/tamaño da una idea de la señal (SNR) de cada uno. Más satélites bien distribuidos alrededor del centro generalmente significan una posición más confiable."
    const val BRUJULA = "Muestra el rumbo actual (hacia dónde apunta el teléfono) y, junto a la brújula, el radar de satélites en vista. Debajo aparecen el rumbo en grados, la velocidad y el número de satélites. Útil para orientarse en campo sin depender del mapa."
    const val MAPA = "Muestra tu posición actual sobre el mapa, usando el GPS del teléfono o el receptor externo (Garmin GLO 2 u otro) si está conectado. Desde aquí puedes ver los waypoints, tracks y polígonos guardados dibujados sobre el mapa. Usa el botón de descarga de mapas offline para cargar la zona de trabajo antes de ir a campo sin señal de datos."
    /**
     * States that waypoints persist after the app closes and that tapping a card toggles its
     * expanded detail.
     */
    const val WAYPOINTS = "Guarda un punto en la posición GNSS actual, con nombre editable, coordenadas, altitud, calidad de la señal (HDOP/satélites) y fecha/hora automática. Los waypoints quedan guardados aunque cierres la aplicación. Toca una tarjeta para expandirla y ver todo el detalle; vuelve a tocarla para contraerla."
    const val TRACKS = "Graba un recorrido (caminata, vehículo, bicicleta u otra actividad) punto por punto mientras te mueves. Puedes pausar y continuar la grabación, y al finalizar el track queda guardado con su distancia, duración y puntos. Desde cada track guardado puedes verlo dibujado en el mapa o exportar su actividad en CSV."
    /**
     * Explains that closing the polygon yields its area and perimeter, and that a survey table of
     * vertices, distances, azimuths and interior angles can be produced from it.
     */
    const val POLIGONO = "Construye un polígono agregando un punto GNSS a la vez (por ejemplo, caminando el perímetro de un predio o área de interés). Al cerrar el polígono se calculan automáticamente su superficie y perímetro. Desde cada polígono guardado puedes generar su \"cuadro de construcción\" (vértices, distancias, azimuts y ángulos internos), el formato clásico de levantamiento topográfico."
    /**
     * Separates this route-processing module from TRACKS, where recordings are kept permanently.
     */
    const val RUTA = "Procesa una ruta o recorrido para revisar su distancia y otros datos antes de guardarlo como track. Es un módulo de apoyo, separado de TRACKS (que es donde se graban y guardan los recorridos de forma permanente)."
    const val PROYECTOS = "Agrupa waypoints, tracks, polígonos y fotos bajo un mismo proyecto (nombre, promovente, ubicación, municipio, estado, tipo y observaciones). Al activar un proyecto, todo lo que captures a partir de ese momento queda etiquetado automáticamente con él. Desde cada proyecto puedes exportar solo sus datos, o generar su informe fotográfico en PDF o Word."
    /**
     * Lists the export formats and names the downloads subfolder where files are written, so it
     * needs updating if the export location or formats change.
     */
    const val DATOS = "Exporta todos los waypoints, tracks, polígonos y fotos georreferenciadas guardados, en varios formatos: CSV (para hojas de cálculo), KML/KMZ (Google Earth), GeoJSON y Shapefile (.zip listo para ArcMap/ArcGIS). Los archivos se guardan en Descargas/RaldedorGPS del teléfono."
    /**
     * Tells users that coordinate format, datum and units affect only the display, while exports
     * keep their standard format.
     */
    const val CONFIGURACION = "Ajusta cómo se muestran las coordenadas (grados decimales, GMS o UTM), el datum, el sistema de unidades (métrico/imperial) y otras preferencias de visualización. Estos ajustes son solo de pantalla: las exportaciones siempre usan el formato estándar correspondiente (CSV/KML/GeoJSON/Shapefile), sin importar cómo esté configurada la vista."
    const val MENU = "Punto de partida hacia los demás módulos de la aplicación: waypoints, tracks, polígonos, rutas, datos y exportación, proyectos, GPS/GNSS y configuración. Arriba se muestra el estado de la conexión GNSS y el proyecto activo."
}
