/*
 * Collects compiler command-line switches through a fluent API that writes into one shared
 * CidrSwitchBuilder and hands back the same instance, so calls can be chained before build or
 * buildRaw reads the result. Subclasses supply the compiler-specific spelling of include paths,
 * macros, language, optimization and output files, while a few open hooks default to adding
 * nothing. Header search paths are routed by kind, and recursive ones are first expanded by a
 * breadth-first walk into non-recursive child paths, each of which is routed again. getBuilder
 * obtains the concrete subclass from the compiler kind.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File
import org.jetbrains.annotations.NonNls

abstract class CompilerSpecificSwitchBuilder(val cidrSwitchBuilder: CidrSwitchBuilder) {
  fun build(): CidrCompilerSwitches {
    return cidrSwitchBuilder.build()
  }

  fun buildRaw(): List<String> {
    return build().getList(CidrCompilerSwitches.Format.RAW)
  }

  fun withCommandLine(@NonNls commandLine: String, format: CidrCompilerSwitches.Format): CompilerSpecificSwitchBuilder {
    cidrSwitchBuilder.parseAndAdd(commandLine, format)
    return this
  }

  fun withSwitches(@NonNls switches: List<String>): CompilerSpecificSwitchBuilder {
    cidrSwitchBuilder.addAllRaw(switches)
    return this
  }

  /**
   * Converts to the raw format and reuses the list overload, so every switch ends up going through
   * addAllRaw.
   */
  fun withSwitches(switches: CidrCompilerSwitches): CompilerSpecificSwitchBuilder {
    return withSwitches(switches.getList(CidrCompilerSwitches.Format.RAW))
  }

  fun withSwitch(@NonNls switch: String?): CompilerSpecificSwitchBuilder {
    cidrSwitchBuilder.addSingleRaw(switch)
    return this
  }

  /**
   * Because each child produced for a recursive path is non-recursive, the nested call goes
   * straight to the dispatch below and the recursion is only one level deep.
   */
  fun withHeaderSearchPath(path: HeadersSearchPath): CompilerSpecificSwitchBuilder {
    if (path.isRecursive) {
      processRecursiveSearchPath(path) {
        withHeaderSearchPath(it)
      }
      return this
    }

    // Order matters: a path that is both a frameworks path and built-in goes to
    // withFrameworkSearchPath, and the user-kind check only applies to plain header paths.
    return when {
      path.isFrameworksSearchPath -> withFrameworkSearchPath(path.path)
      path.isBuiltInHeaders -> withSystemIncludePath(path.path)
      path.kind.isUser -> withQuoteIncludePath(path.path)
      else -> withIncludePath(path.path)
    }
  }

  abstract fun withIncludePath(@NonNls path: String): CompilerSpecificSwitchBuilder
  abstract fun withSystemIncludePath(@NonNls path: String): CompilerSpecificSwitchBuilder
  abstract fun withQuoteIncludePath(@NonNls path: String): CompilerSpecificSwitchBuilder
  abstract fun withFrameworkSearchPath(@NonNls path: String): CompilerSpecificSwitchBuilder
  abstract fun withSystemFrameworkSearchPath(@NonNls path: String): CompilerSpecificSwitchBuilder

  abstract fun withNoStdInc(): CompilerSpecificSwitchBuilder
  abstract fun withForceInclude(@NonNls file: String): CompilerSpecificSwitchBuilder
  /**
   * Open hooks like this one return this unchanged, so compilers without such a flag need not
   * override them.
   */
  open fun withPosixSearchPathFlags(): CompilerSpecificSwitchBuilder {
    return this
  }


  abstract fun withMacro(@NonNls name: String, @NonNls value: String?): CompilerSpecificSwitchBuilder
  abstract fun withMacro(@NonNls name: String): CompilerSpecificSwitchBuilder
  abstract fun withUndefMacro(@NonNls macro: String): CompilerSpecificSwitchBuilder
  open fun withWritePreprocessorDefines(): CompilerSpecificSwitchBuilder {
    return this
  }

  open fun withWritePchPreprocess(): CompilerSpecificSwitchBuilder {
    return this
  }

  abstract fun withLanguageKind(kind: OCLanguageKind): CompilerSpecificSwitchBuilder
  abstract fun withLanguageStandard(standard: OCLanguageStandard): CompilerSpecificSwitchBuilder

  /**
   * Defaults on abstract members carry over to overrides: withDebugInfo() means level 2 and
   * withOptimizationLevel() means level 1.
   */
  abstract fun withDebugInfo(level: Int = 2): CompilerSpecificSwitchBuilder
  abstract fun withDisableOptimization(): CompilerSpecificSwitchBuilder
  abstract fun withOptimizationLevel(level: Int = 1): CompilerSpecificSwitchBuilder
  abstract fun withSyntaxOnly(): CompilerSpecificSwitchBuilder

  abstract fun withObjectFile(@NonNls file: String): CompilerSpecificSwitchBuilder
  abstract fun withExecutable(@NonNls file: String): CompilerSpecificSwitchBuilder
  abstract fun withResponseFile(@NonNls file: String): CompilerSpecificSwitchBuilder

  open fun withSysroot(@NonNls path: String): CompilerSpecificSwitchBuilder {
    return this
  }

  open fun withTarget(@NonNls target: String): CompilerSpecificSwitchBuilder {
    return this
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun getBuilder(compilerKind: OCCompilerKind, cidrSwitchBuilder: CidrSwitchBuilder = CidrSwitchBuilder()): CompilerSpecificSwitchBuilder {
      return compilerKind.getSwitchBuilder(cidrSwitchBuilder)
    }

    /**
     * A non-recursive path is passed to the processor as is; a recursive one whose root does not
     * exist or is not a directory produces no calls at all.
     */
    fun processRecursiveSearchPath(@NonNls path: HeadersSearchPath, processor: (HeadersSearchPath) -> Unit) {
      if (!path.isRecursive) {
        return processor(path)
      }
      val rootFile = File(path.path).takeIf { it.exists() && it.isDirectory } ?: return
      val fileTraverser = FileUtil.fileTraverser(rootFile)
      // isSearchableDirectory steers which directories the breadth-first walk takes in.
      fileTraverser.expandAndFilter { isSearchableDirectory(it) }
        .bfsTraversal().processEach(processChild(processor, path))
    }

    // Bundle-like directories (dSYMs, frameworks) are not descended into.
    private fun isSearchableDirectory(directory: File): Boolean =
      directory.extension != "dSYM" && directory.extension != "dSYMs" && directory.extension != "framework" && directory.extension != "xcframework"

    /**
     * Always returns true so processEach goes on to every node; plain files are skipped and each
     * directory becomes a non-recursive child of the original path.
     */
    private fun processChild(processor: (HeadersSearchPath) -> Unit,
                             path: HeadersSearchPath): (child: File) -> Boolean =
      { file ->
        if (file.isDirectory) {
          val childPath = path.createNonRecursiveChildPath(file.path)
          processor(childPath)
        }
        true
      }

  }
}
