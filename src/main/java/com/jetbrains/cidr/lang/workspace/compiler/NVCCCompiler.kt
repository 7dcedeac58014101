/*
 * Works out compiler settings for CUDA sources by running the NVCC driver in dry-run mode and
 * handing the host compiler it reveals to a GCC-style or MSVC-style compiler object. collectInfo
 * calls runNVCC, which compiles an empty temporary .cu file with --dryrun and parses the printed
 * steps to get the host compiler, its flags, the CUDA install directory and a C++ standard. The
 * last two are kept in fields that collectInfo reads after runNVCC returns, so that call must come
 * first. collectInfo then filters the host compiler's switches, rewrites slash flags, adds a GPU
 * architecture, standard and CUDA path, and puts the CUDA include directory first among header
 * paths.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.function.BiFunction
import kotlin.text.Regex
import kotlin.text.RegexOption

class NVCCCompiler(executable: File,
                   workingDirectory: File,
                   environment: CidrToolEnvironment,
                   tempFilesPool: TempFilesPool) : OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {
  /**
   * Filled by runNVCC. While empty, no --cuda-path flag and no CUDA include path are added.
   */
  private var cudaInstallPath = ""
  /**
   * Filled by runNVCC. It is appended only when the switches carry no -std=c++ or /std:c++ option.
   */
  private var cxxStandard = ""

  /**
   * Reads stderr when stdout is empty. With DOT_MATCHES_ALL the greedy .+ reaches the last "V"
   * that is followed by text up to a line end, so "release 11.2, V11.2.152" gives "11.2.152".
   * Returns null when nothing matches.
   */
  fun readVersion(): String? {
    return this.doReadVersion(listOf("--version")) {
      val v = Regex(".+V(.+?)$", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE)).find(
        if (it.stdout.isNotEmpty()) {
          it.stdout
        }
        else {
          it.stderr
        }
      )?.groups?.get(1)?.value
      v
    }
  }

  /**
   * Uses only the first switch that starts with "arch=" and contains "sm_". The digits are read
   * after the first "sm_" in it, so a switch with no digits there yields plain "sm_".
   */
  private fun extractExplicit(switches: List<String>) : String? {
    val computeCapabilityValue = switches. firstOrNull{ it.startsWith("arch=") && it.contains("sm_")}
    return if (computeCapabilityValue != null) {
      val smIdx = computeCapabilityValue.indexOf("sm_")
      // Keeps "sm_" plus the digits that follow, e.g. "arch=compute_75,code=sm_75" gives "sm_75".
      "sm_" + computeCapabilityValue.substring(smIdx + 3).takeWhile { it.isDigit() }
    }
    else {
      null
    }
  }

  private fun fromCUDAArch(switches: List<String>) : String? {
    // The value after "=" loses its last character, so "-D__CUDA_ARCH__=750" becomes "sm_75".
    val cuda_arch = switches.firstOrNull{ it.startsWith("-D__CUDA_ARCH__") }
    return if (cuda_arch != null) {
      val cc = cuda_arch.substringAfter("=").dropLast(1)
      "sm_$cc"
    }
    else {
      null
    }
  }

  private fun getComputeCapability(switches: CidrCompilerSwitches, orig : CidrCompilerSwitches) : String {
    // The filtered switches come before the original ones, so a match in the filtered switches
    // wins.
    val rawSwitches = switches.getList(CidrCompilerSwitches.Format.RAW) + orig.getList(CidrCompilerSwitches.Format.RAW)

    val sm = extractExplicit(rawSwitches)
    if (sm != null) {
      return "--cuda-gpu-arch=$sm"
    }
    else {
      val fromCUDAArch = fromCUDAArch(rawSwitches)
      if (fromCUDAArch != null) {
        return "--cuda-gpu-arch=$fromCUDAArch"
      }
    }
    // This fallback is used when neither an explicit sm_ value nor __CUDA_ARCH__ is present.
    return "--cuda-gpu-arch=sm_20"
  }

  private fun adjustMSVCFlags(switches: CidrCompilerSwitches): List<String> {
    // Every raw switch whose first character is "/" is rewritten, so "/EHsc" becomes "-EHsc".
    return switches.getList(CidrCompilerSwitches.Format.RAW).map { f ->
      if (f.startsWith("/")) {
        '-' + f.drop(1)
      }
      else {
        f
      }
    }
  }

  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind, switches: CidrCompilerSwitches): CompilerInfo {
    // This call also sets cudaInstallPath and cxxStandard, which the lines below read.
    val compilerInfo = this.runNVCC(switches)
    // Also drops -dc and -dw options and everything from the first "&&" onward; see filterOptions.
    val filteredSwitches = filterOptions(compilerInfo.switches, HashSet(listOf("-x", "-FI")))
    val additionalFlags = mutableListOf<String>()
    additionalFlags.add(getComputeCapability(filteredSwitches, switches))
    val rawSwitches = filteredSwitches.getList(CidrCompilerSwitches.Format.RAW)
    if (cxxStandard.isNotEmpty() && !rawSwitches.any { x -> x.startsWith("-std=c++") || x.startsWith("/std:c++") }) {
      additionalFlags.add(cxxStandard)
    }
    val cudaFlags = mutableListOf<String>()
    if (cudaInstallPath.isNotEmpty()) {
      cudaFlags.add("--cuda-path=$cudaInstallPath")
    }

    val switchesWithMSVCFlagAdjusted = adjustMSVCFlags(filteredSwitches)

    // The order is adjusted host switches, then the GPU architecture and optional standard, then
    // --cuda-path.
    val finalSwitches = switchesWithMSVCFlagAdjusted + additionalFlags + cudaFlags
    val finalCompilerSwitches = CidrCompilerSwitches(finalSwitches)

    val includes = compilerInfo.headersSearchPaths.toMutableList()
    if (cudaInstallPath.isNotEmpty()) {
      // Inserted at index 0 so CUDA headers are searched before the host compiler's own system
      // paths.
      includes.add(0, HeadersSearchPath("$cudaInstallPath/include", false, HeadersSearchPath.Kind.SYSTEM))
    }

    return CompilerInfo(finalCompilerSwitches, compilerInfo.defines, compilerInfo.features, includes,
                        compilerInfo.implicitIncludes, compilerInfo.precompiledIncludes, compilerInfo.warnings,
                        compilerInfo.compilerExitCode)
  }

  override fun filterOptions(switches: CidrCompilerSwitches, skipOptions: MutableSet<String>): CidrCompilerSwitches {
    // Only the part before the first "&&" in the dry-run command chain is kept.
    val switchesUntil1stLink = CidrCompilerSwitches(switches.getList(CidrCompilerSwitches.Format.RAW).takeWhile { x -> x != "&&" })
    // Skip options that do not start with "-" are discarded and never filter anything.
    val options = (setOf("-dc", "-dw") + skipOptions).filter { x -> x.startsWith("-") }
    // Keeps an option unless it starts with one of the skipped switches.
    val argumentsFilter = BiFunction<String, String?, Boolean> { option, _ -> options.none { option.startsWith(it) } }
    return switchesUntil1stLink.filterOptions(argumentsFilter)
  }

  // Drops extra -ccbin options (and the values of the dropped ones) while preserving the final one.
  internal fun filterDuplicateCCBin(list: List<String>): List<String> {
    // A bare "-ccbin" and "-ccbin=x" both count, as do the --compiler-bindir forms.
    val ccbinLikeCount = list.count { x -> x.startsWith("-ccbin") || x.startsWith("--compiler-bindir") }
    if (ccbinLikeCount <= 1) {
      return list
    }

    val lastCCBinLikeIndex = list.indexOfLast { x -> x.startsWith("-ccbin") || x.startsWith("--compiler-bindir") }
    // True right after a bare -ccbin was seen, so the next element is treated as its value.
    var lastWasCCBinLike = false
    return list.withIndex().mapNotNull { (index, element) ->
      when {
        // -ccbin=foo options carry their value, only the last one is returned.
        element.startsWith("-ccbin=") || element.startsWith("--compiler-bindir=") -> {
          if (index == lastCCBinLikeIndex) {
            element
          }
          else {
            null
          }
        }
        element.startsWith("-ccbin") || element.startsWith("--compiler-bindir") -> {
          lastWasCCBinLike = true
          if (index == lastCCBinLikeIndex) {
            element
          }
          else {
            null
          }
        }
        // The value after the kept last -ccbin has index lastCCBinLikeIndex + 1 and is kept. For
        // ["-ccbin","a","x","-ccbin","b"], "a" is dropped and the result is ["x","-ccbin","b"].
        lastWasCCBinLike && lastCCBinLikeIndex != index - 1 -> {
          // Value of a dropped -ccbin option - drop it as well.
          lastWasCCBinLike = false
          null
        }

        else -> {
          lastWasCCBinLike = false
          element
        }
      }
    }
  }

  @Throws(ExecutionException::class)
  private fun runNVCC(switches: CidrCompilerSwitches): CompilerInfo {
    fun createCompilerExecutionCommandLine(file: Path): Pair<GeneralCommandLine, String> {
      // The command runs nvcc with the host switches, keeping only one -ccbin, then --dryrun and
      // the temp file, so steps are printed but nothing is compiled.
      val commandLine = GeneralCommandLine(myExecutable.path)
        .withParameters(filterDuplicateCCBin(switches.getList(CidrCompilerSwitches.Format.RAW)))
        .withParameters("--dryrun", file.toString())
        .withWorkDirectory(myWorkingDirectory)
      return commandLine to commandLine.commandLineString
    }

    var file: Path? = null
    lateinit var compiler: String
    lateinit var compilerFlags: List<String>
    try {
      // Writes an empty .cu file into the host machine's temp directory. The dry run needs only a
      // source name to plan its steps.
      file = myTempFilesPool.writeToTempFile(myEnvironment.hostMachine, "", myEnvironment.hostMachine.tempDirectory, "compiler-file", ".cu")
      val executionCommandLine = createCompilerExecutionCommandLine(file)
      LOG.debug("Running: ${executionCommandLine.second}")
      val output = outCompilerRunner.run(executionCommandLine.first, myEnvironment)

      checkCompilerOutput(output, executionCommandLine.second)

      LOG.debug("Got stderr:\n${output.stderr}\nstdout:\n${output.stdout}")

      // stderr lines are preferred, and stdout lines are used only when stderr has none.
      val stdoutLines = output.stderrLines.ifEmpty { output.stdoutLines }

      val nvccOutputParser = NVCCOutputParser(stdoutLines)
      cudaInstallPath = nvccOutputParser.getCUDAInstallDir()
      cxxStandard = nvccOutputParser.getCxxStandard()
      compiler = nvccOutputParser.getCompiler()
      compilerFlags = nvccOutputParser.getFlags()
      val compFile = File(compiler)
      // Resolves the host compiler path that the dry run reported to decide which compiler object
      // collects the info.
      val compKind = com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver.resolve(myEnvironment.hostMachine.getPath(compiler),
                                                                                           myEnvironment)
      val cl = when (compKind) {
        GCCCompilerKind, ClangCompilerKind -> GCCCompiler(compFile, myWorkingDirectory, myEnvironment, myTempFilesPool)
        MSVCCompilerKind -> MSVCCompiler(compFile, myWorkingDirectory, myEnvironment, myTempFilesPool)
        // nvcc reporting itself as the host compiler is rejected instead of recursing.
        NVCCCompilerKind -> throw ExecutionException(CidrProjectModelBundle.message("nvcc.should.not.invoke.itself"))
        else -> throw ExecutionException(StringUtil.first(CidrProjectModelBundle.message("could.not.find.compiler", compiler), 1024 * 1024,
                                                          true))
      }
      val compilerSwitches = CidrSwitchBuilder().addAllRaw(compilerFlags).build()
      // The host compiler's flags are always queried as C++, whatever language collectInfo was
      // asked for.
      return cl.collectInfo(CLanguageKind.CPP, compilerSwitches)
    }
    catch (e: IOException) {
      throw ExecutionException(e)
    }
    finally {
      // Runs on success and on failure. file stays null if writing the temp file threw.
      file?.let { myTempFilesPool.delete(it) }
    }
  }


  companion object {
    /**
     * Scans for the first -ccbin or --compiler-bindir flag and stops there. A flag with "=" is
     * returned as it is, and a bare flag is joined with the next element, so ["-ccbin","gcc"]
     * gives "-ccbin=gcc". Returns null when there is no such flag or a bare one is last.
     */
    fun getCCBinOption(combinedCompilerFlags: List<String>): String? {
      var cudaCCBinOption: String? = null
      for (i in combinedCompilerFlags.indices) {
        val flag = combinedCompilerFlags[i]
        if (flag.startsWith("-ccbin") || flag.startsWith("--compiler-bindir")) {
          if (flag.contains("=")) {
            cudaCCBinOption = flag
          }
          else if (i + 1 < combinedCompilerFlags.size) {
            cudaCCBinOption = "-ccbin=${combinedCompilerFlags[i + 1]}"
          }
          break
        }
      }
      return cudaCCBinOption
    }
  }
}
