/*
 * Identifies a compiler by running it with --version and matching its banner against known vendor
 * patterns. As an OCCompilerResolver it returns null, handing over to the next resolver, in four
 * cases: the registry flag is off, the project is not trusted, the process gives no output, or no
 * pattern matches. The order of checks in matchBanner decides the kind when several patterns
 * match.
 */
package com.jetbrains.cidr.lang.workspace.compiler.resolver

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ispc.IspcCompilerKind
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls
import java.nio.file.Path

@ApiStatus.Internal
class OCVersionBasedCompilerResolver : OCCompilerResolver {
  @RequiresBackgroundThread(generateAssertion = false)
  override fun resolveOrNull(
    project: Project,
    compilerExecutable: Path,
    environment: CidrToolEnvironment,
  ): OCCompilerKind? {
    // The flag counts as on when it is absent from the registry.
    if (!Registry.`is`("cidr.compiler.kind.detect.by.version", true)) {
      return null
    }

    // This check comes before any process is started, since the next step launches the compiler
    // executable.
    if (!TrustedProjects.isProjectTrusted(project)) {
      thisLogger().info("Compiler kind detection based on compiler output analysis is disabled for untrusted projects")
      return null
    }

    // Only the first component of the result is used, and a null output makes the whole result
    // null.
    val (output, _) = OCCompilerBase.runProcess(environment, compilerExecutable, VERSION_ARGS)
    return output?.let { matchBanner(it.stdout, it.stderr) }
  }

  private fun matchBanner(@NonNls stdout: String, @NonNls stderr: String): OCCompilerKind? {
    // Banners may be printed to either stream, so both are searched as one text.
    val combined = stdout + "\n" + stderr
    return when {
      // The first match wins: "Apple clang version 15" also matches the plain clang pattern, so
      // the Apple check must come before it.
      MSVC_RE.containsMatchIn(combined) -> MSVCCompilerKind
      NVCC_RE.containsMatchIn(combined) -> NVCCCompilerKind
      ISPC_RE.containsMatchIn(combined) -> IspcCompilerKind
      APPLE_CLANG_RE.containsMatchIn(combined) -> AppleClangCompilerKind
      CLANG_VERSION_RE.containsMatchIn(combined) -> {
        // On Windows, clang-cl may produce clang --version with 'Target: *-windows-msvc'.
        val targetMatch = WINDOWS_MSVC_TARGET_RE.containsMatchIn(combined)
        // For example, "Target: x86_64-pc-windows-msvc" selects ClangClCompilerKind.
        if (targetMatch) ClangClCompilerKind else ClangCompilerKind
      }
      GCC_RE.containsMatchIn(combined) -> GCCCompilerKind
      else -> null
    }
  }
}
