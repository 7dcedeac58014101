package com.jetbrains.cidr.lang.workspace

import java.io.Serializable

/**
 * A variant of a resolve configuration (an SDK and architecture, a build variant): the name shown
 * and the name it is kept under.
 */
data class OCVariant @JvmOverloads constructor(val displayName: String, val name: String = displayName) : Serializable
