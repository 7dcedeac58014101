/*
 * Collects compiler information for CUDA sources by running nvcc in dry-run mode on an empty
 * temporary .cu file, then handing the work to the host compiler that nvcc reports. runNVCC writes
 * the temp file and builds the command line, which drops repeated -ccbin options and rewrites
 * -isystem. It then runs the command, parses the printed commands with NVCCOutputParser, resolves
 * the host compiler kind and calls that compiler's collectInfo with the parsed flags. The result
 * keeps the original nvcc switches but takes defines, header paths and warnings from the host
 * compiler. It also records the host compiler kind and its extra flags (GPU architecture, C++
 * standard, CUDA path) as features.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.util.io.exists
import com.intellij.util.io.isFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.toolchains.OSType
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.function.BiFunction
import kotlin.io.path.listDirectoryEntries

class NVCCCompiler(
  val project: Project,
  executable: File,
  workingDirectory: File,
  environment: CidrToolEnvironment,
  tempFilesPool: TempFilesPool
) : OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {

  /**
   * Reads stdout, or stderr when stdout is empty, and returns null when nothing matches. The
   * greedy ".+" spans lines, so the group is the text after the last "V" up to the end of its
   * line: "release 11.8, V11.8.89" gives "11.8.89".
   */
  fun readVersion(): String? = doReadVersion(listOf("--version")) { output ->
    val regex = Regex(
      ".+V(.+?)$",
      mutableSetOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE)
    )

    regex.find(output.stdout.ifEmpty { output.stderr })?.groups?.get(1)?.value
  }

  /**
   * Looks for a separate "arch=" argument, as in the value that follows -gencode. Only the first
   * matching switch and its first "sm_" are used.
   */
  private fun extractExplicit(switches: List<String>): String? {
    val s = switches.firstOrNull { it.startsWith("arch=") && it.contains("sm_") }
    return s?.let {
      val idx = it.indexOf("sm_")
      // Keeps "sm_" plus the digits that follow, e.g. "arch=compute_75,code=sm_75" gives "sm_75".
      "sm_" + it.substring(idx + 3).takeWhile { c -> c.isDigit() }
    }
  }

  /**
   * Takes the macro value and drops its last digit, e.g. "-D__CUDA_ARCH__=750" gives "sm_75".
   */
  private fun fromCUDAArch(switches: List<String>): String? {
    val s = switches.firstOrNull { it.startsWith("-D__CUDA_ARCH__") }
    return s?.let {
      val subStr = it.substringAfter("=").dropLast(1)
      ("sm_$subStr")
    }
  }

  /**
   * An explicit arch= wins over the __CUDA_ARCH__ macro, and "sm_20" is the fallback. The host
   * compiler's switches are searched before nvcc's own, so the result is, for example,
   * "--cuda-gpu-arch=sm_75".
   */
  private fun getComputeCapability(switches: List<String>, orig: CidrCompilerSwitches): String {
    val switchList = switches + orig.getList(CidrCompilerSwitches.Format.RAW)
    val s = extractExplicit(switchList)
            ?: fromCUDAArch(switchList)
            ?: "sm_20"
    return "--cuda-gpu-arch=$s"
  }

  /**
   * Turns MSVC `/` style flags into `-` style flags, i.e. `/EHs` into `-EHs`.
   */
  private fun adjustMSVCFlags(switches: List<String>): List<String> {
    return switches.map {
      if (it.startsWith("/")) {
        "-${it.drop(1)}"
      }
      else {
        it
      }
    }
  }

  /**
   * languageKind is not used; every request goes through an nvcc dry run.
   */
  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind,
                           originalSwitches: CidrCompilerSwitches): CompilerInfo {
    return runNVCC(originalSwitches)
  }

  override fun filterOptions(switches: CidrCompilerSwitches, skipOptions: Set<String>): CidrCompilerSwitches {
    val list = switches.getList(CidrCompilerSwitches.Format.RAW)
    // Everything after a '&&' sign in the compilation flags is ignored
    val cleanSwitches = CidrCompilerSwitches(list.takeWhile { it != "&&" })

    // Only dash-prefixed skipOptions join the fixed set. The filter below decides on the option
    // name alone and ignores its value.
    val switchesToSkip = skipSwitches + skipOptions.filter { it.startsWith("-") }
    val argumentsFilter = object : BiFunction<String, String?, Boolean> {
      override fun apply(option: String, value: String?): Boolean {
        return option !in switchesToSkip && option !in skipOptions
      }
    }

    return cleanSwitches.filterOptions(argumentsFilter)
  }

  /**
   * Keeps only the last -ccbin/--compiler-bindir and drops the value argument of each earlier bare
   * form. Example: ["-ccbin","gcc","-O2","-ccbin","clang"] has lastIndex 3, so "gcc" is dropped
   * and "clang" is kept (idx-1 == 3), giving ["-O2","-ccbin","clang"].
   */
  private fun filterDuplicateCCBin(list: List<String>): List<String> {
    // Handle multiple instances of -ccbin/--compiler-bindir
    // We should keep only the last value used if there are several
    val count = list.count { it.startsWith("-ccbin") || it.startsWith("--compiler-bindir") }
    if (count <= 1) return list
    var lastIndex = list.indexOfLast { it.startsWith("-ccbin") || it.startsWith("--compiler-bindir") }
    var lastWasCCBin = false
    return mutableListOf<String>().apply {
      list.forEachIndexed { idx, elem ->
        when {
          elem.startsWith("-ccbin=") || elem.startsWith("--compiler-bindir=") -> {
            if (idx == lastIndex) add(elem)
          }
          elem.startsWith("-ccbin") || elem.startsWith("--compiler-bindir") -> {
            lastWasCCBin = true
            if (idx == lastIndex) add(elem)
          }
          else -> {
            // lastWasCCBin is set only by bare forms, so only the argument right after a bare
            // option can be skipped as its value.
            if (!lastWasCCBin || lastIndex == idx - 1) {
              add(elem)
            }
            lastWasCCBin = false
          }
        }
      }
    }
  }

  /**
   * Uses the parser's full path only when it exists as a regular file; otherwise it falls back to
   * the name as printed by nvcc.
   */
  private fun getHostCompiler(parser: NVCCOutputParser): String {
    val compiler = parser.compiler
    val fullCompiler = parser.getFullCompilerPath(compiler) ?: return compiler
    return if (fullCompiler.exists() && fullCompiler.isFile()) fullCompiler.toString() else compiler
  }

  @Throws(ExecutionException::class)
  private fun runNVCC(switches: CidrCompilerSwitches): CompilerInfo {
    var tempFile: Path? = null
    try {
      val host = myEnvironment.hostMachine
      // The file is empty and only needs the .cu suffix so that nvcc treats it as CUDA input.
      tempFile = myTempFilesPool.writeToTempFile(host, "",  host.tempDirectory, "compiler-file", ".cu")
      val (cl, pp) = createCompilerExecutionCommandLine(switches, tempFile)

      LOG.debug("Running: $pp")
      val result = outCompilerRunner.run(cl, myEnvironment)
      checkCompilerOutput(result, pp)
      LOG.debug("Got stderr:\n${result.stderr}\nstdout:\n${result.stdout}")

      // Dry-run commands are read from stderr, or from stdout when stderr is empty.
      val lines = result.stderrLines.ifEmpty { result.stdoutLines }
      val parser = NVCCOutputParser(lines, myEnvironment)
      val hostCompiler = getHostCompiler(parser)
      val flags = parser.flags


      val compKind = OCCompilerResolver.resolve(project, host.getPath(hostCompiler), myEnvironment)
      // A host compiler that resolves to nvcc itself is rejected instead of being run through this
      // class again.
      if (compKind == NVCCCompilerKind) {
        throw ExecutionException(CidrProjectModelBundle.message("nvcc.should.not.invoke.itself"))
      }

      val comp = compKind.getCompilerInstance(project, File(hostCompiler), myWorkingDirectory, myEnvironment, myTempFilesPool)
      val resultSwitches = CidrSwitchBuilder().addAllRaw(flags).build()
      // The flags nvcc would pass to its host compiler become that compiler's switches, and the
      // host compiler is queried as C++.
      val ccInfo = comp.collectInfo(CLanguageKind.CPP, resultSwitches)
      val hostCompilerFlags = addExtraSwitches(ccInfo, switches, parser.cxxStandard, parser.cudaInstallDir)
      val features = ccInfo.features.toMutableMap().apply {
        put(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND, compKind)
        put(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS, hostCompilerFlags)
      }

      // Only the switches stay nvcc's. All other data comes from the host compiler's result.
      return CompilerInfo(switches, ccInfo.defines, features,
                          ccInfo.headersSearchPaths,
                          ccInfo.implicitIncludes,
                          ccInfo.precompiledIncludes,
                          ccInfo.warnings,
                          ccInfo.compilerExitCode)
    } catch (e: IOException) {
      throw ExecutionException(e)
    } finally {
      // tempFile is still null if writing it failed, so there is nothing to delete then.
      tempFile?.let { myTempFilesPool.delete(it) }
    }
  }

  private fun addExtraSwitches(ccInfo: CompilerInfo, originalSwitches: CidrCompilerSwitches, cxxStandard: String, cudaInstallPath: String): CidrCompilerSwitches{
    // -x and -FI are dropped as well as the fixed output and dependency options.
    val switches = filterOptions(ccInfo.switches, mutableSetOf("-x", "-FI")).getList(CidrCompilerSwitches.Format.RAW)
    val additionalArgs = mutableListOf<String>(getComputeCapability(switches, originalSwitches))
    // The check runs before adjustMSVCFlags, so an MSVC "/std:c++17" also counts as a standard
    // being set.
    val hasCXXFlag = switches.any { it.startsWith("-std=c++") || it.startsWith("/std:c++") }

    if (cxxStandard.isNotEmpty() && !hasCXXFlag) {
      additionalArgs.add(cxxStandard)
    }

    val cudaPath = resolveAndSyncCudaHeaders(cudaInstallPath)
    val cudaPathFlag = if (cudaPath.isNotEmpty()) listOf("--cuda-path=$cudaPath") else emptyList()

    // Order: the host switches with "/" rewritten to "-", then the GPU architecture, then the
    // standard if one was added, then --cuda-path if it is non-empty.
    val allFlags = adjustMSVCFlags(switches) + additionalArgs + cudaPathFlag
    return CidrCompilerSwitches(allFlags)
  }

  private fun resolveAndSyncCudaHeaders(cudaInstallPath: String): String {
    val hostMachine = myEnvironment.hostMachine

    // Without an explicit install path, fall back to the default locations on Linux
    val cudaInstall = if (cudaInstallPath.isNotEmpty()) {
      cudaInstallPath
    } else if (hostMachine.osType == OSType.LINUX) {
      // Defaults are tried in list order, and the first one that exists on the host wins.
      defaultCudaInstallPaths
        .firstOrNull { hostMachine.getPath(it).exists() }
        ?: ""
    } else {
      LOG.debug("Could not find cuda install path on ${hostMachine.osType.name}")
      ""
    }

    // On a remote host (other than WSL) the include directory is resolved to a locally cached copy
    if (hostMachine.isRemote && !runsInsideWSL(hostMachine)) {
      // Lists the entries named "include" under the install directory and canonicalizes them
      // before caching.
      val remoteIncludeDirs = hostMachine.getPath(cudaInstall)
        .listDirectoryEntries("include")
        .map { p -> toCanonicalPath(hostMachine, p.toAbsolutePath().toString()) }
      val localPaths = hostMachine.resolveAndCache(remoteIncludeDirs)
      // The parent of the first cached include directory is the local counterpart of the install
      // directory, or "" when nothing was cached.
      return if (localPaths.isEmpty()) "" else Path.of(localPaths.first()).parent.toAbsolutePath().toString()
    }
    return cudaInstall
  }

  /**
   * Create a [GeneralCommandLine] that runs the compiler in `--dryrun` mode (cancel actual compilation and print
   * "compilation command lines" of host compiler and other tools) and returns a pair of the [GeneralCommandLine] and
   * string parameter presentation of it.
   */
  private fun createCompilerExecutionCommandLine(switches: CidrCompilerSwitches, tempFile: Path): Pair<GeneralCommandLine, String> {
    val cl = GeneralCommandLine()
    // Prepares the command line with the BUILD environment before the executable, working
    // directory and arguments are set.
    myEnvironment.prepare(cl, CidrToolEnvironment.PrepareFor.BUILD)
    val switchesList = filterDuplicateCCBin(switches.getList(CidrCompilerSwitches.Format.RAW))
      .map {
        // Only the fused form "-isystemDIR" becomes "-isystem=DIR". A bare "-isystem" keeps its
        // value in the next argument.
        if (it.startsWith("-isystem") && it != "-isystem" && !it.startsWith("-isystem=")) {
          // pass the directory as -isystem=dir
          "-isystem=${it.substring("-isystem".length)}"
        } else {
          it
        }
      }
      .map { it.replace("'", "\"") }
    cl.exePath = executable.path
    cl.withWorkDirectory(myWorkingDirectory)
    cl.addParameters(*switchesList.toTypedArray())
    cl.addParameters("--dryrun")
    // The source file goes last and is converted to the environment's path form.
    cl.addParameters(myEnvironment.toEnvPath(tempFile.toAbsolutePath().toString()))
    // This string is used for the debug log and by checkCompilerOutput.
    val pp = cl.commandLineString
    return cl to pp
  }

  companion object {
    /**
     * Returns the first -ccbin/--compiler-bindir found, unlike filterDuplicateCCBin, which keeps
     * the last. A form with "=" is returned as it is, and a bare form becomes "-ccbin=" plus the
     * next argument. Example: ["--compiler-bindir","/usr/bin/gcc"] gives "-ccbin=/usr/bin/gcc".
     * The result is null if there is no such flag or if the bare form is the last argument.
     */
    fun getCCBinOption(combinedCompilerFlags: List<String>): String? {
      var cudaCCBinOption: String? = null
      for ((idx, currentFlag) in combinedCompilerFlags.withIndex()) {
        if (currentFlag.startsWith("-ccbin") || currentFlag.startsWith("--compiler-bindir")) {
          cudaCCBinOption = if (currentFlag.contains(("="))) {
            currentFlag
          }
          else {
            if (idx + 1 < combinedCompilerFlags.size) {
              "-ccbin=${combinedCompilerFlags[idx + 1]}"
            }
            else {
              null
            }
          }
          break
        }
      }
      return cudaCCBinOption
    }

    /**
     * Output and dependency-generation options, compared exactly against option names in
     * filterOptions.
     */
    private val skipSwitches: Set<String> = setOf(
      "-o", "--output", "--output=", "--output-file", "--output-file=",
      "-M", "-MM", "-MF", "-MG", "-MP", "-MT", "-MQ", "-MD", "-MMD",
      "--generate-dependencies", "--generate-nonsystem-dependencies", "--dependency-output",
      "--generate-dependency-targets", "--generate-dependencies-with-compile",
      "--generate-nonsystem-dependencies-with-compile"
    )

    private val defaultCudaInstallPaths = listOf("/usr/lib/cuda", "/usr/local/cuda")
  }
}
