package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Contributes compiler kinds and recognizes them by executable name or by the compiler id CMake
 * reports; null means "not mine".
 */
interface OCCompilerKindProvider {
  fun getCompilerKinds(): List<OCCompilerKind>

  fun compilerByExecutable(executableLocation: String): OCCompilerKind? = null

  fun compilerByCmakeId(cmakeId: String?): OCCompilerKind? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<OCCompilerKindProvider> = ExtensionPointName.create("cidr.lang.compilerKindProvider")
  }
}
