/*
 * Parses a compiler switch list by asking a running clangd language service for the options it
 * recognizes, filtered by include/exclude flag sets and a visibility mask chosen from the compiler
 * kind. parse picks those filters through compilerToFlags, gets or starts the service and maps
 * each returned option through toCidrOption. Failures from clangd are rethrown as command line
 * parser exceptions. parseSync wraps parse for background-thread callers by blocking on its
 * future.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangVisibility
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParser
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserCancellationException
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserException
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserUnknownException
import com.jetbrains.cidr.lang.toolchains.CidrInvalidSwitchException
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId.APPLE_CLANG
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId.CLANG
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId.CLANG_CL
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId.GCC
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId.MSVC
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKinds.hasAnyId
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKinds.hasId
import com.jetbrains.cidr.util.waitCancelAndWriteActionAware
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import java.util.EnumSet
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class ClangCommandLineParser(private val project: Project) : CidrCommandLineParser {
  companion object {
    private val LOG: Logger = Logger.getInstance(CidrCommandLineParser::class.java)
  }

  /**
   * A missing provider throws at once, while a provider whose service cannot be obtained yields an
   * already completed empty list.
   */
  override fun parse(compiler: OCCompilerKind, switches: List<String>): CompletableFuture<List<CidrCommandLineOption>> {
    val (flagsToInclude, flagsToExclude, visibilityMask) = compilerToFlags(compiler)
    val provider = ClangLanguageServiceProvider.getProvider(project) ?: throw IllegalStateException("No clangd language provider")
    val service = provider.getOrStart()
    if (service == null) {
      return CompletableFuture.completedFuture(listOf())
    }
    // If exceptionally rethrows, the thenApply step is skipped and the returned future completes
    // exceptionally. On success, a null option list becomes an empty list.
    return service!!
      .parseCommandLine(switches, flagsToInclude, flagsToExclude, visibilityMask)
      .exceptionally { t: Throwable ->
        LOG.warn(t)
        // Translate clangd failures into command line parser exceptions
        throw when (t) {
          is CancellationException, is InterruptedException -> {
            // Cancellation and interruption map to their own exception type, separate from the
            // invalid-switch and unknown cases.
            CidrCommandLineParserCancellationException(t)
          }
          is ExecutionException, is ResponseErrorException -> {
            val exception: Exception = t as Exception
            val toParse = exception!!.message
            // A position is taken from the error message text only when the message is non-null.
            val position = toParse?.let { parseErrorMessage(it) }
            if (position != null) {
              // Only the first element of the parsed pair is passed on, together with the full
              // switch list. A message with no extractable position falls back to the unknown
              // exception.
              CidrInvalidSwitchException(switches, position!!.first, t)
            }
            else CidrCommandLineParserUnknownException(t)
          }
          else -> CidrCommandLineParserUnknownException(t)
        }
      }
      .thenApply { opts -> opts?.map { v -> toCidrOption(v) } ?: listOf() }
  }

  /**
   * Accepts every visibility except CLOption; used for the GCC-style drivers.
   */
  private fun allExceptClOption(): EnumSet<ClangVisibility> {
    return EnumSet.complementOf(EnumSet.of(ClangVisibility.CLOption))
  }

  /**
   * The checks run in order, and the first matching id wins. GCC, Clang and Apple Clang get no
   * flag filters and every visibility except CLOption. MSVC and clang-cl require NoXarchOption and
   * see only CLOption. Any other kind gets the Anything visibility.
   */
  private fun compilerToFlags(compiler: OCCompilerKind)
  : Triple<EnumSet<ClangOptionsFlags>?, EnumSet<ClangOptionsFlags>?, EnumSet<ClangVisibility>> {

    if (hasId(compiler, GCC)) {
      return Triple(null, null, allExceptClOption())
    }
    else if (hasAnyId(compiler, CLANG, APPLE_CLANG)) {
      return Triple(null, null, allExceptClOption())
    }
    else if (hasId(compiler, MSVC)) {
      return Triple(
        EnumSet.of(ClangOptionsFlags.NoXarchOption),
        null,
        EnumSet.of(ClangVisibility.CLOption))
    }
    else if (hasId(compiler, CLANG_CL)) {
      return Triple(
        EnumSet.of(ClangOptionsFlags.NoXarchOption),
        null,
        EnumSet.of(ClangVisibility.CLOption))
    }
    else {
      return Triple(
        null,
        null,
        EnumSet.of(ClangVisibility.Anything))
    }
  }

  @RequiresBackgroundThread(generateAssertion = false)
  @Throws(CidrCommandLineParserException::class)
  fun parseSync(compiler: OCCompilerKind, switches: List<String>): List<CidrCommandLineOption> {
    // The Long.MAX_VALUE timeout means the wait ends only on completion, cancellation or
    // write-action interruption. A null wait result is returned as an empty list.
    val waitResult = waitCancelAndWriteActionAware(parse(compiler, switches), Long.MAX_VALUE, "clionParseCommandLine")
    return if (waitResult == null) listOf() else waitResult!!
  }
}
