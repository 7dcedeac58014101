package com.jetbrains.cidr.lang

/**
 * The stable identifier of a language kind, kept in stored settings instead of the kind itself.
 */
data class OCLanguageId(val id: String) {
  override fun toString(): String = id
}
