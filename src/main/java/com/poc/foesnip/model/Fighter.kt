package com.poc.foesnip.model

/**
 * One row of a guild battlegrounds ranking. Gson stores fighters per world, so every field keeps
 * a default and the class keeps its no-argument constructor.
 */
class Fighter {
    var position: String? = null
    var name: String? = null
    var nego: Int = 0
    var fight: Int = 0

    /**
     * The key a fighter is stored under: the name lower-cased with everything but letters and
     * digits dropped, so "Jean-Luc " and "jeanluc" meet. Null while no name is read.
     */
    fun trickedName(): String? = name?.lowercase()?.filter { it.isLetterOrDigit() }

    fun isFullyFilled(): Boolean = position != null && !name.isNullOrBlank()
}
