package com.jetbrains.cidr.external.system.model

import com.jetbrains.cidr.lang.OCLanguageKind
import java.io.File

/**
 * One source file of a resolve configuration, its language and its own switches.
 */
interface ExternalFileConfiguration {
  val file: File
  val languageKind: OCLanguageKind
  val compilerSwitches: List<String>
}
