package com.jetbrains.cidr.lang.workspace

import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/**
 * The compiler of a set of compiler settings: its kind, executable and working directory.
 */
data class CompilerData(
  val kind: OCCompilerKind?,
  val executable: File?,
  val workingDir: File?,
)
