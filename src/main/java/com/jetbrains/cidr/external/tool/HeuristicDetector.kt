/*
 * Picks the compiler executable for C or C++ in an environment and resolves its compiler kind. A
 * custom compiler path from the toolchain wins; otherwise a bare executable name is chosen from
 * the environment type, with .exe added on MSVC, MinGW and Cygwin.
 */
package com.jetbrains.cidr.external.tool

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import java.nio.file.Path
import java.nio.file.Paths

object HeuristicDetector {
  fun detectCompiler(project: Project, env: CPPEnvironment, languageKind: OCLanguageKind): Pair<Path, OCCompilerKind> {
    val toolchainPath: String?
    toolchainPath = when (languageKind) {
      CLanguageKind.C -> {
        env.toolchain.customCCompilerPath
      }
      CLanguageKind.CPP -> {
        env.toolchain.customCXXCompilerPath
      }
      else -> error("Unsupported language kind: $languageKind")
    }
    // An unset custom path falls through to the name heuristic below.
    val toolchainCompilerPath = toolchainPath?.let { Paths.get(it) }
    if (toolchainCompilerPath != null) {
      return toolchainCompilerPath to OCCompilerResolver.resolve(project, toolchainCompilerPath, env)
    }

    // No explicit compiler in the toolchain: guess the executable name from the environment kind
    val basic = when {
      env.isMSVC -> "cl"
      env.isMinGW -> if (languageKind == CLanguageKind.C) "gcc" else "g++"
      // Cygwin C++ falls through to the generic name, so Cygwin C gives gcc.exe but Cygwin C++
      // gives c++.exe.
      env.isCygwin && languageKind == CLanguageKind.C -> "gcc"
      else -> if (languageKind == CLanguageKind.C) "cc" else "c++"
    }
    val ext = if (env.isMSVC || env.isMinGW || env.isCygwin) ".exe" else ""
    return Paths.get(basic + ext) to OCCompilerResolver.resolve(project,  Paths.get(basic + ext), env)
  }
}
