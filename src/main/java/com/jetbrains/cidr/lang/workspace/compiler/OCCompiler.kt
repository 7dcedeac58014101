package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

/**
 * One compiler executable that can be asked what it predefines and where it looks for headers.
 */
abstract class OCCompiler {
  @Throws(ExecutionException::class)
  abstract fun collectInfo(languageKind: OCLanguageKind, switches: CidrCompilerSwitches): CompilerInfo
}
