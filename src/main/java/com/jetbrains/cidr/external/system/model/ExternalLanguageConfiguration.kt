package com.jetbrains.cidr.external.system.model

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/**
 * The compiler one language of a resolve configuration is built with, and its switches.
 */
interface ExternalLanguageConfiguration {
  val languageKind: OCLanguageKind
  val compilerKind: OCCompilerKind?
  val compilerExecutable: File?
  val compilerSwitches: List<String>
}
