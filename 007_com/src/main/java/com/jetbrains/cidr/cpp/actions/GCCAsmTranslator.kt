/*
 * Builds a compiler command that writes the assembly for one source file to stdout, then turns
 * that output into a translation result. Incoming arguments are filtered first. The compiler is
 * then probed with -### to learn its target architecture and version. The probe result is cached
 * in an atomic reference keyed by the argument list, and it decides which optional switches are
 * added. getTranslationResult only reads that cache, so it relies on getAsmGenerationArguments
 * having run first for the same compile.
 */
package com.jetbrains.cidr.cpp.actions

import com.intellij.cidr.translateCode.CidrTranslateCodeService
import com.intellij.cidr.translateCode.CidrTranslationCommand
import com.intellij.cidr.translateCode.CidrTranslationResult
import com.intellij.cidr.translateCode.CidrTranslationResultBuilder
import com.intellij.cidr.translateCode.GasAsm
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.text.VersionComparatorUtil
import com.jetbrains.cidr.cpp.execution.build.CLionCompileFileUtil
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.execution.debugger.memory.disasm.DisasmFileType
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.util.concurrent.atomic.AtomicReference

internal class GCCAsmTranslator(compileDescriptor: CLionCompileFileUtil.FileDescriptor,
                                private val srcFilePath: String,
                                project: Project
) : CompilerAsmTranslator(compileDescriptor, project) {

  /**
   * Holds the info from the last probe only, replaced whenever a different argument list is
   * probed.
   */
  private val myCompilerInfo = AtomicReference<CompilerInfo?>(null)

  /**
   * Dropping is by prefix except for the debug flag, so "-flto=thin" and "-save-temps=obj" are
   * removed while "-g3" is kept; only the bare "-g" is removed.
   */
  override fun prepareCompilationArguments(compilerArguments: List<String>): List<String> {
    return compilerArguments.filterNot {
      it.startsWith("-fdiagnostics-color") ||
      it.startsWith("-fcolor-diagnostics") ||
      it.startsWith("-fdiagnostics-urls") ||
      it.startsWith("-save-temps") ||
      it.startsWith("-flto") ||
      it == "-g"
    }
  }

  /**
   * The caller's arguments come first, followed by the builder's switches; "-o -" with "-S" makes
   * the compiler emit assembly to stdout instead of an object file.
   */
  override suspend fun getAsmGenerationArguments(compilerArguments: List<String>): List<String> {
    val compilerInfo = getCompilerInfo(compilerArguments);

    val builder = CompilerSpecificSwitchBuilder.getBuilder(compileDescriptor.compilerKind)
    if (compilerInfo.supportsDiagnosticsColor()) {
      builder.withSwitch("-fno-diagnostics-color")
    }
    if (compilerInfo.supportsVerboseAsm()) {
      builder.withSwitch("-fno-verbose-asm")
    }
    builder.withSwitches(listOf("-g", "-o", "-", "-S"))
    // A null option means no preference, so no -masm switch is added; otherwise it is applied only
    // for x86 targets, e.g. true gives "-masm=intel".
    val useIntelSyntax = CLionAsmUseIntelSyntax.getOption()
    if ((useIntelSyntax != null) && compilerInfo.supportsIntelSyntax()) {
      val masm = (if (useIntelSyntax) "intel" else "att")
      builder.withSwitch("-masm=$masm")
    }
    builder.withSwitch(fileToCompile)

    return compilerArguments + builder.buildRaw()
  }

  override fun getTranslationResult(command: CidrTranslationCommand,
                                    compilerResult: ProcessOutput
  ): CidrTranslationResult {
    // Null when no probe has happened yet; Intel syntax then counts as unsupported and verbose-asm
    // as not disabled.
    val compilerInfo = myCompilerInfo.get()
    val options = createOptions(compilerInfo?.supportsIntelSyntax() ?: false)

    val stdout = compilerResult.stdout
    val stderr = compilerResult.stderr
    // A non-zero exit yields stderr as the error text when stdout is empty or stderr has content;
    // a failed run that wrote only to stdout still goes on to parsing.
    if (compilerResult.exitCode != 0 && (!stdout.isNotEmpty() || !stderr.isEmpty())) {
      return CidrTranslationResult(stderr, null, null, command, options)
    }

    val builder = CidrTranslationResultBuilder(DisasmFileType.INSTANCE, command, options)
    val asm = compilerResult.stdout
    val demangledNames = demangleNames(project, asm)
    // The fifth argument is true whenever -fno-verbose-asm was not added, i.e. unknown version or
    // Clang below 2.8.
    val gasAsm = GasAsm(asm, srcFilePath, CidrTranslateCodeService.showRawTranslatedCode,
                        compileDescriptor.environment.toolchain.toolSetKind.isRemoteLike,
                        !(compilerInfo?.supportsVerboseAsm() ?: false), demangledNames)
    return gasAsm.processLines(builder)
  }

  private suspend fun getCompilerInfo(compilerArguments: List<String>): CompilerInfo {
    var compilerInfo = myCompilerInfo.get()
    // Lists compare element by element, so any changed, added or reordered argument triggers a new
    // probe.
    if (compilerInfo == null || compilerArguments != compilerInfo.compilerArguments) {
      try {
        // -### makes the driver print its target and version to stderr without compiling
        val commandLine = CPPBuildUtil.buildCommandLine(compileDescriptor.environment, compileDescriptor.compilerExecutable.path,
                                                        compileDescriptor.directory.toPath(),
                                                        listOf("-###") + compilerArguments, true, emptyMap(), false)
        val handler = compileDescriptor.environment.hostMachine.createProcess(commandLine, false, false, true, false)
        // Bridges the suspend context to the blocking runner, which reports through the global
        // progress indicator.
        val cmdResult = coroutineToIndicator { CidrRunProcessUtil.runProcess(handler, ProgressManager.getGlobalProgressIndicator(), Int.MAX_VALUE) }
        var arch: String? = null
        val compilerKind = compileDescriptor.compilerKind
        val versionPattern = if ((compilerKind == ClangCompilerKind || compilerKind == AppleClangCompilerKind)) {
          "clang version"
        } else {
          "gcc version"
        }
        var compilerVersion: String? = null
        // "Target: x86_64-pc-linux-gnu" gives arch "x86_64", and a target without '-' leaves arch
        // null; "gcc version 12.2.0 (build info)" gives "12.2.0". A later matching line overwrites
        // an earlier one.
        for (line in cmdResult.stderrLines) {
          val targetPrefix = "Target:"
          if (line.startsWith(targetPrefix)) {
            val target = line.substring(targetPrefix.length).trim()
            val endIndex = target.indexOf('-')
            if (endIndex != -1) {
              arch = target.substring(0, endIndex)
            }
          } else {
            val versionStartIdx = line.indexOf(versionPattern)
            if (versionStartIdx != -1) {
              val versionWithSuffix = line.substring(versionStartIdx + versionPattern.length).trim()
              val spaceAfterVersion = versionWithSuffix.indexOf(' ')
              compilerVersion = if (spaceAfterVersion == -1) {
                versionWithSuffix
              } else {
                versionWithSuffix.substring(0, spaceAfterVersion)
              }
            }
          }
        }

        compilerInfo = CompilerInfo(compilerArguments, arch, compileDescriptor.compilerKind, compilerVersion)
      }
      catch (e : ExecutionException) {
        CidrTranslateCodeService.LOG.debug("Failed to get compiler info", e)
        compilerInfo = CompilerInfo(compilerArguments, null, compileDescriptor.compilerKind, null)
      }

      myCompilerInfo.set(compilerInfo)
    }
    // Both the try and catch branches assign a value, so the assertion holds whenever a probe ran.
    return compilerInfo!!
  }

  class CompilerInfo(val compilerArguments: List<String>, val arch: String?, private val compilerKind: OCCompilerKind, private val compilerVersion: String?) {

    /**
     * True only when the parsed arch text contains "x86": "x86_64" yields true, while "aarch64",
     * "i686" and an unknown arch yield false.
     */
    fun supportsIntelSyntax(): Boolean = arch?.contains("x86") ?: false;

    /**
     * An unknown version disables the switch; Clang kinds need at least 3.3, all other kinds at
     * least 4.9.
     */
    fun supportsDiagnosticsColor(): Boolean {
      if (compilerVersion == null) {
        return false;
      }

      return when (compilerKind) {
        ClangCompilerKind, AppleClangCompilerKind -> VersionComparatorUtil.compare(compilerVersion, "3.3") >= 0
        else -> VersionComparatorUtil.compare(compilerVersion, "4.9") >= 0
      }
    }

    /**
     * Non-Clang kinds with any known version return true; Clang kinds need at least 2.8.
     */
    fun supportsVerboseAsm(): Boolean {
      if (compilerVersion == null) {
        return false;
      }

      return when (compilerKind) {
        ClangCompilerKind, AppleClangCompilerKind -> VersionComparatorUtil.compare(compilerVersion, "2.8") >= 0
        else -> true
      }
    }
  }
}
