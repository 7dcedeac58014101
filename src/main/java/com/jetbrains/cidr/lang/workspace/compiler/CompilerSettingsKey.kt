package com.jetbrains.cidr.lang.workspace.compiler

/**
 * Names one distinct set of compiler settings (a digest of them): equal settings share a key, so
 * compiler information is collected once per key.
 */
data class CompilerSettingsKey(val value: String) {
  override fun toString(): String = value
}
