/*
 * Closed set of shape kinds an AnnotationShape carries in its type field.
 */
package com.raldedor.gps

enum class AnnotationShapeType {
    FLECHA, CIRCULO, RECTANGULO, TEXTO
}
