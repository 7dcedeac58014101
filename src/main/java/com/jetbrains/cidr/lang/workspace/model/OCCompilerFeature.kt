/*
 * Models compiler features as a sealed class whose subclasses each pair a string id with typed
 * data: a boolean, a short, text, a list of switches, or an install path with a WSL flag.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.annotations.Open

@Open
sealed class OCCompilerFeature() {

  abstract val id: String

  data class Flag(override val id: String, val value: Boolean) : OCCompilerFeature()
  data class Size(override val id: String, val value: Short) : OCCompilerFeature()
  data class Text(override val id: String, val value: String) : OCCompilerFeature()
  data class Switches(override val id: String, val value: List<String>) : OCCompilerFeature()
  data class Cuda(override val id: String, val installPath: String, val isWslInstall: Boolean) : OCCompilerFeature()
}
