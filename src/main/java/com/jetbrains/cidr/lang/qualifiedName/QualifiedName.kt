package com.jetbrains.cidr.lang.qualifiedName

/**
 * A dotted name such as the module name "Lib.Sub" of an @import, kept as its parts.
 */
data class QualifiedName(val parts: List<String>) {
  override fun toString(): String = parts.joinToString(".")

  companion object {
    @JvmStatic
    fun asQualifiedName(name: String): QualifiedName = QualifiedName(name.split('.'))
  }
}
