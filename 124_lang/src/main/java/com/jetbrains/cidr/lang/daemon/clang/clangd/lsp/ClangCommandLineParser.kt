/*
 * Turns a compiler's switch list into parsed command-line options by handing it to the project's
 * clangd server. The compiler kind is first mapped to a pair of option-flag sets, one to include
 * and one to exclude, and both go to the server with the switches. The asynchronous parse logs any
 * server-side failure and completes with null instead. The blocking variant waits on that same
 * future and turns a null result into an empty list.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParser
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserException
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import com.jetbrains.cidr.util.waitCancelAware
import java.util.EnumSet
import java.util.concurrent.CompletableFuture

class ClangCommandLineParser(private val project: Project) : CidrCommandLineParser {

  /**
   * Fails at once, before anything reaches the server, if the project has no clangd provider or
   * clangd is disabled in its settings. In both cases the exception is thrown to the caller rather
   * than carried in the returned future.
   */
  override fun parse(compiler: OCCompilerKind, switches: List<String>): CompletableFuture<List<CidrCommandLineOption>?> {
    val (flagsToInclude, flagsToExclude) = compilerToFlags(compiler)
    val provider = ClangLanguageServiceProvider.getProvider(project) ?: throw IllegalStateException("No clangd language provider")
    if (!ClangdSettings.getInstance(project).isClangdEnabled()) {
      throw IllegalStateException(ClangdBundle.message("clangd.execute.command.clangd.disabled.error"))
    }
    // The server is started here if it is not already running.
    return provider.getOrStart().parseCommandLine(switches, flagsToInclude, flagsToExclude)
      .exceptionally { e ->
        OCLog.LOG.warn("Failed to parse command line: $switches", e)
        null
      }
      .thenApply { it }
  }

  /**
   * GCC, Clang and Apple Clang exclude CLOption. MSVC and clang-cl include DriverOption and
   * CLOption. Any other kind, such as UnknownCompilerKind, sends null for both sets.
   */
  private fun compilerToFlags(compiler: OCCompilerKind): Pair<EnumSet<ClangOptionsFlags>?, EnumSet<ClangOptionsFlags>?> {
    val (flagsToInclude: EnumSet<ClangOptionsFlags>?, flagsToExclude: EnumSet<ClangOptionsFlags>?) =
      if (compiler == GCCCompilerKind) {
        null to EnumSet.of(ClangOptionsFlags.CLOption)
      }
      else if (compiler == ClangCompilerKind || compiler == AppleClangCompilerKind) {
        null to EnumSet.of(ClangOptionsFlags.CLOption)
      }
      else if (compiler == MSVCCompilerKind) {
        EnumSet.of(ClangOptionsFlags.DriverOption, ClangOptionsFlags.CLOption) to null
      }
      else if (compiler == ClangClCompilerKind) {
        EnumSet.of(ClangOptionsFlags.DriverOption, ClangOptionsFlags.CLOption) to null
      }
      else {
        null to null
      }

    return flagsToInclude to flagsToExclude
  }

  @Throws(CidrCommandLineParserException::class)
  override fun parseSync(compiler: OCCompilerKind, switches: List<String>): List<CidrCommandLineOption> =
    ApplicationManager.getApplication().run {
      // Calling this on the dispatch thread only logs a warning; the wait still happens there.
      if (isDispatchThread && !isUnitTestMode()) {
        OCLog.LOG.warn("Do not call on EDT!")
      }
      // The timeout is Long.MAX_VALUE, so the call waits until the future completes or the wait is
      // cancelled.
      waitCancelAware(parse(compiler, switches), Long.MAX_VALUE, "clionParseCommandLine") ?: emptyList()
    }
}
