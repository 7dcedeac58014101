package com.jetbrains.cidr.lang.workspace

import java.io.Serializable

/**
 * A variant of a resolve configuration (an SDK and architecture, a build variant): the name shown
 * and the name it is kept under.
 */
data class OCVariant @JvmOverloads constructor(val displayName: String, val name: String = displayName) : Serializable {
  /** The variant from the list of its parts (display name, then name), as stored. */
  constructor(parts: List<String>) : this(parts.first(), parts.getOrElse(1) { parts.first() })

  /** The variant as the list of its parts, as stored. */
  val parts: List<String>
    get() = listOf(displayName, name)
}
