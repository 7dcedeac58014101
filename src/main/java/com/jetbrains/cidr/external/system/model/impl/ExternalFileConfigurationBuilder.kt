package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import java.io.File

/**
 * Collects one source file with its language and own switches (none unless given); invoking it
 * builds the file configuration.
 */
class ExternalFileConfigurationBuilder(private val file: File, private val languageKind: OCLanguageKind) {
  private var compilerSwitches: MutableList<String> = ArrayList()

  fun withCompilerSwitches(compilerSwitches: List<String>): ExternalFileConfigurationBuilder = apply {
    this.compilerSwitches = compilerSwitches.toMutableList()
  }

  operator fun invoke(): ExternalFileConfiguration = ExternalFileConfigurationImpl(file, languageKind, ArrayList(compilerSwitches))

  override fun toString(): String = "ExternalFileConfigurationBuilder(file=$file, languageKind=$languageKind, compilerSwitches=$compilerSwitches)"
}
