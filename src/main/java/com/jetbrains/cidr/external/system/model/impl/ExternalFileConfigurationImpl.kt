package com.jetbrains.cidr.external.system.model.impl

import com.jetbrains.cidr.external.system.model.ExternalFileConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import java.io.File
import java.io.Serializable

/**
 * One source file of a resolve configuration, with its language and its own compiler switches.
 */
data class ExternalFileConfigurationImpl(
  override val file: File,
  override val languageKind: OCLanguageKind,
  override val compilerSwitches: MutableList<String>
) : ExternalFileConfiguration, Serializable
