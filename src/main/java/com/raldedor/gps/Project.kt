/*
 * Holds one project record: descriptive text fields, a list of photo strings, and a creation time
 * that defaults to when the object is built.
 */
package com.raldedor.gps

data class Project(
    val id: Int,
    val name: String,
    val promovente: String = "",
    val ubicacion: String = "",
    val municipio: String = "",
    val estado: String = "",
    val tipo: String = "",
    val observaciones: String = "",
    val folio: String = "",
    val responsable: String = "",
    val photos: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis()
)
