/*
 * Turns compiler-neutral requests such as include paths, macros, language, optimization and output
 * files into one compiler's switch syntax, with each subclass supplying the abstract methods for
 * its own dialect. Every method adds to the shared cidrSwitchBuilder, which build and buildRaw
 * then read. Raw switches and whole command lines skip the dialect layer and go straight into that
 * builder. withHeaderSearchPath picks the right path method from the path's kind, and getBuilder
 * gets the concrete subclass from a compiler kind.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

abstract class CompilerSpecificSwitchBuilder(
  val cidrSwitchBuilder: CidrSwitchBuilder
) {

  abstract fun withIncludePath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withSystemIncludePath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withQuoteIncludePath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withSystemFrameworkSearchPath(path: String): CompilerSpecificSwitchBuilder

  abstract fun withNoStdInc(): CompilerSpecificSwitchBuilder

  abstract fun withForceInclude(file: String): CompilerSpecificSwitchBuilder

  abstract fun withMacro(name: String, value: String?): CompilerSpecificSwitchBuilder

  abstract fun withMacro(name: String): CompilerSpecificSwitchBuilder

  abstract fun withUndefMacro(macro: String): CompilerSpecificSwitchBuilder

  abstract fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder

  abstract fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder

  abstract fun withDebugInfo(level: Int = 2): CompilerSpecificSwitchBuilder

  abstract fun withDisableOptimization(): CompilerSpecificSwitchBuilder

  abstract fun withOptimizationLevel(level: Int = 1): CompilerSpecificSwitchBuilder

  abstract fun withSyntaxOnly(): CompilerSpecificSwitchBuilder

  abstract fun withObjectFile(file: String): CompilerSpecificSwitchBuilder

  abstract fun withExecutable(file: String): CompilerSpecificSwitchBuilder

  abstract fun withResponseFile(file: String): CompilerSpecificSwitchBuilder

  /**
   * These three have no-op defaults that return this unchanged, so a compiler without such flags
   * needs no override.
   */
  open fun withPosixSearchPathFlags(): CompilerSpecificSwitchBuilder = this

  open fun withWritePreprocessorDefines(): CompilerSpecificSwitchBuilder = this

  open fun withWritePchPreprocess(): CompilerSpecificSwitchBuilder = this

  fun build(): CidrCompilerSwitches = cidrSwitchBuilder.build()

  fun buildRaw(): List<String> = build().getList(CidrCompilerSwitches.Format.RAW)

  /**
   * The command line is split and added according to the given format, not by this builder's
   * dialect.
   */
  fun withCommandLine(commandLine: String, format: CidrCompilerSwitches.Format): CompilerSpecificSwitchBuilder = apply {
    cidrSwitchBuilder.parseAndAdd(commandLine, format)
  }

  fun withSwitches(switches: List<String>): CompilerSpecificSwitchBuilder = apply {
    cidrSwitchBuilder.addAllRaw(switches)
  }

  /**
   * Converts the switches to raw form so they take the same path as a plain list.
   */
  fun withSwitches(switches: CidrCompilerSwitches): CompilerSpecificSwitchBuilder =
    withSwitches(switches.getList(CidrCompilerSwitches.Format.RAW))

  fun withSwitch(switch: String?): CompilerSpecificSwitchBuilder = apply {
    cidrSwitchBuilder.addSingleRaw(switch)
  }

  /**
   * A recursive path is expanded into one non-recursive child path for each directory the
   * traversal yields. Each child goes back through this method and lands in the when below. If the
   * root is missing, nothing is added, and this is still returned.
   */
  fun withHeaderSearchPath(path: HeadersSearchPath): CompilerSpecificSwitchBuilder {
    if (path.isRecursive) {
      processDirectoriesRecursively(path.path) { directory ->
        withHeaderSearchPath(path.createNonRecursiveChildPath(directory))
      }
      return this
    }
    // Branch order decides overlaps: a path that is both a frameworks path and built-in goes to
    // the framework search. A user-kind path becomes a quote include only if neither earlier flag
    // is set.
    return when {
      path.isFrameworksSearchPath -> withFrameworkSearchPath(path.path)
      path.isBuiltInHeaders -> withSystemIncludePath(path.path)
      path.kind.isUser -> withQuoteIncludePath(path.path)
      else -> withIncludePath(path.path)
    }
  }

  private fun processDirectoriesRecursively(path: String, directoryConsumer: (String) -> Unit) {
    val rootFile = File(path)
    // A missing path or a regular file gives no callbacks at all.
    if (!rootFile.exists() || !rootFile.isDirectory) return
    // Extensions are compared exactly and case-sensitively, so for example "DSYM" is still
    // descended into.
    val traverser = FileUtil.fileTraverser(rootFile)
      .expandAndFilter {
        // Don't descend into dSYM and framework bundles
        !it.extension.equals("dSYM") && !it.extension.equals("dSYMs") && !it.extension.equals("framework") && !it.extension.equals(
          "xcframework")
      }
      .bfsTraversal()
    // The processor always returns true, so the walk never stops early. Plain files are visited
    // but skipped.
    traverser.processEach(Processor {
      if (it.isDirectory) {
        directoryConsumer(it.path)
      }
      true
    })
  }

  companion object {

    @JvmStatic
    @JvmOverloads
    fun getBuilder(compilerKind: OCCompilerKind,
                   cidrSwitchBuilder: CidrSwitchBuilder = CidrSwitchBuilder()): CompilerSpecificSwitchBuilder? =
      compilerKind.getSwitchBuilder(cidrSwitchBuilder)
  }
}
