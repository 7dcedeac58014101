/*
 * Wraps one CMake executable bound to a CPPEnvironment, runs it through that environment's host
 * machine and reads its version. The "-version" output is read once into an atomic lazy value.
 * readVersion, getDebugProtocol and supportsDebug all work from those cached lines. Commands go
 * through executeWithOutput, which sets the executable path, prepares the environment for a build,
 * runs the process and turns a timeout into an ExecutionException. The companion finds the bundled
 * cmake and ctest binaries, holds the supported version range, and offers toolchain helpers that
 * return null when there is no toolchain or it has no CMake.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.NullableLazyValue
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cidr.CidrPathManager
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains.Toolchain
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.toolchains.CidrExecutableTool
import com.jetbrains.cidr.toolchains.CidrToolsUtil
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.nio.file.Path
import java.util.function.Function
import java.util.function.Supplier
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.time.Duration

class CMakeExecutableTool(executable: File, val env: CPPEnvironment) : CidrExecutableTool(executable) {
  /**
   * Each constant pairs a base executable name with a macro name. getMacro wraps the macro name in
   * dollar signs, so CMAKE gives "$CMakeCurrentExecutableName$", and findMacro maps such a string
   * back to its kind, or to null when no kind matches.
   */
  enum class ToolKind(val executableName: String, val macroName: String) {
    CMAKE("cmake", "CMakeCurrentExecutableName"),
    CTEST("ctest", "CTestCurrentExecutableName");

    /**
     * Appends ".exe" only when the IDE itself runs on Windows, so CTEST becomes "ctest.exe" there
     * and "ctest" elsewhere.
     */
    fun getOSExecutableName(): String = executableName + (if (SystemInfo.isWindows) ".exe" else "")

    /**
     * Decides from the toolset rather than the host OS, so a MinGW, MSVC or Cygwin toolset gets
     * "cmake.exe" even when the IDE is not on Windows.
     */
    fun getExecutableName(toolset: CPPToolSet): String = if (toolset.isMinGW || toolset.isMSVC || toolset.isCygwin) "${executableName}.exe"
    else executableName

    fun getMacro(): String = "${'$'}$macroName${'$'}"
    
    companion object {
      fun findMacro(maybeMacro: String): ToolKind? {
        return entries.find { it.getMacro() == maybeMacro }
      }
    }
  }

  @Throws(ExecutionException::class)
  private fun readVersionLines(): Array<String> {
    val indicator = CidrRunProcessUtil.getProgressIndicator()
    // The timeout depends on the OS of the environment's host machine, not the IDE's OS.
    val timeout = CidrRunProcessUtil.getReadVersionTimeout(env.hostMachine.os)

    // No executable path is set here; executeWithOutput fills it in from myExecutable.
    val commandLine = GeneralCommandLine().withParameters("-version")
    val output: ProcessOutput = executeWithOutput(commandLine, indicator ?: EmptyProgressIndicator(), timeout.toMillis().toInt())
    // Only stdout is kept, split into lines; callers parse just the first line and match whole
    // lines elsewhere.
    return StringUtil.splitByLines(output.getStdout())
  }

  // ExecutionException is wrapped to pass through the lazy value and unwrapped again in getVersionLines()
  private val myVersionLines: NullableLazyValue<Array<String>> = NullableLazyValue.atomicLazyNullable {
    try {
      readVersionLines()
    }
    catch (ex: ExecutionException) {
      throw RuntimeException(ex)
    }
  }

  @Throws(ExecutionException::class)
  private fun getVersionLines(): Array<String>? {
    try {
      return myVersionLines.getValue()
    }
    catch (rex: RuntimeException) {
      // Only a RuntimeException whose cause is an ExecutionException is unwrapped; any other
      // runtime exception propagates unchanged.
      val eex = rex.cause
      if (eex is ExecutionException) {
        throw eex
      }
      throw rex
    }
  }

  @Throws(ExecutionException::class)
  override fun readVersion(): String? {
    val versionLines = getVersionLines()
    // Logs just the header line, and only at debug level when at least one line was read.
    if (LOG.isDebugEnabled && !versionLines.isNullOrEmpty()) {
      CPPLog.logReadVersion("CMake tool", myExecutable, versionLines[0])
    }
    return parseVersionLines(versionLines)
  }

  fun getDebugProtocol(): CMakeDebugProtocol {
    try {
      // Missing output or an unparsable header gives NONE instead of an error.
      val versionLines = getVersionLines() ?: return CMakeDebugProtocol.NONE
      val version = parseVersionLines(versionLines) ?: return CMakeDebugProtocol.NONE
      val cmakeVersion = parseToolVersion(version)
      // A Cygwin environment never gets a debugger, whatever the CMake version.
      if (env.isCygwin) return CMakeDebugProtocol.NONE
      // For example, "3.27.0" or "3.28.1" gives DAP, while "3.26.4" falls through to NONE.
      if (cmakeVersion.versionNumber.isOrGreaterThan(3, 27)) return CMakeDebugProtocol.DAP
      // Array.contains compares whole lines, so the line must equal this text exactly; the match
      // only adds a debug message and the result stays NONE.
      if (versionLines.contains("debugging support enabled")) {
        LOG.debug("Sysprogs CMake debugger is not supported anymore, use DAP instead (requires CMake >= 3.27)")
      }
      return CMakeDebugProtocol.NONE
    }
    catch (e: ExecutionException) {
      return CMakeDebugProtocol.NONE
    }
  }

  /** Whether this CMake is built with the debug server the CMake debug process talks to (its -version says so). */
  fun supportsDebug(): Boolean = try {
    // True only when the lines were read and one of them equals this text exactly; an
    // ExecutionException while reading gives false.
    getVersionLines()?.contains("debugging support enabled") == true
  }
  catch (e: ExecutionException) {
    false
  }

  @Throws(ExecutionException::class)
  fun executeWithOutput(commandLine: GeneralCommandLine, indicator: ProgressIndicator?, timeout: Int): ProcessOutput {
    // Replaces any executable path the caller set, so the command always runs this tool's binary.
    commandLine.setExePath(myExecutable.path)
    env.prepare(commandLine, CidrToolEnvironment.PrepareFor.BUILD)
    val output = env.hostMachine.runProcess(commandLine, indicator, timeout)
    CidrToolsUtil.checkSuccess(commandLine, output, LOG)
    if (LOG.isDebugEnabled) {
      LOG.debug(CidrToolsUtil.logInfo(commandLine, output))
    }
    // Checked after logging, so the timed-out run still appears in the debug log before the
    // exception is thrown.
    if (output.isTimeout) throw ExecutionException(ToolchainsBundle.message("dialog.message.cmake.execution.timed.out"))
    return output
  }

  @Throws(ExecutionException::class)
  fun executeWithParameters(timeout: Duration? = null, params: List<String>): ProcessOutput {
    // Builds the command line from this tool's path and the given parameters, then prepares the
    // environment and adds the extra build environment before running it.
    val commandLine = CPPBuildUtil.buildCommandLine(env, myExecutable.path, null, params, true, emptyMap(), false)
    env.prepare(commandLine, CidrToolEnvironment.PrepareFor.BUILD)
    CPPBuildUtil.setAdditionalBuildEnvironment(commandLine)
    // A null timeout is passed on as 0 milliseconds.
    return executeWithOutput(commandLine, null, timeout?.inWholeMilliseconds?.toInt() ?: 0)
  }

  override fun readToolVersion(): ToolVersion? {
    try {
      val version = readVersion()
      // A failed run or an unreadable header both give null instead of an exception.
      return if (version != null) parseToolVersion(version) else null
    }
    catch (e: ExecutionException) {
      return null
    }
  }

  fun calcCMakeHash(): String {
    // The test supplier replaces the whole hash when it is set.
    if (ourHashCalculatorInTests != null) {
      return ourHashCalculatorInTests!!.get()
    }
    else {
      // A version that can't be read is concatenated as "null", giving for example "CMake: null@"
      // followed by the executable and a newline.
      return "CMake: " + this.readToolVersion() + "@" + executable + "\n"
    }
  }

  companion object {
    const val SKIP_MAX_VERSION_CHECK_REGISTRY_KEY: String = "clion.cmake.skip.max.version.check"

    /**
     * Group 2 is the dotted version: "cmake version 3.28.1" gives "3.28.1", and "ctest3 version
     * 3.20" gives "3.20". The optional suffix matches the bundled-build marker, and find() lets
     * the match start anywhere in the line.
     */
    private val VERSION_PATTERN: Pattern = Pattern.compile("(cmake|ctest)\\w*\\s+version ([\\d.]+)( \\(CMake; JetBrains IDE bundle; build [\\d.]+\\))?")

    private val LOG = Logger.getInstance(CMakeExecutableTool::class.java)

    @JvmField
    val MIN_VERSION: Version = Version(2, 8, 11)
    val BUNDLED_VERSION: Version = Version(4, 1, -1)

    /**
     * MAX_VERSION is read from the registry once, when the companion is initialised; with the skip
     * key set it becomes all -1 components, otherwise it equals BUNDLED_VERSION.
     */
    @JvmField
    @VisibleForTesting
    val MAX_VERSION: Version = if (Registry.`is`(SKIP_MAX_VERSION_CHECK_REGISTRY_KEY)) Version(-1, -1, -1) else BUNDLED_VERSION

    /**
     * Set only through setHashCalculatorInTests; while it is non-null, calcCMakeHash returns its
     * value.
     */
    private var ourHashCalculatorInTests: Supplier<String>? = null

    @JvmStatic
    fun getBundledCMakeToolBinary(execTool: ToolKind): File {
      // The binary is looked up under "cmake/" plus the platform's relative bin directory, using
      // the OS-specific executable name.
      val platformBinPath = "cmake/" + CidrPathManager.getPlatformRelativePath("bin", true)
      return CidrPathManager.getBinPath(CMakeExecutableTool::class.java, "clion/bin",
                                        "$platformBinPath/${execTool.getOSExecutableName()}", platformBinPath).toFile()
    }

    fun getBundledCMakeDocumentation(): Path {
      return CidrPathManager.getDocsPath(CMakeExecutableTool::class.java, "clion/docs/cmake-quickdoc", "quickdoc")
    }

    fun hasBundledTool(execTool: ToolKind): Boolean {
      // Only checks that the file exists on disk, not that it runs.
      return getBundledCMakeToolBinary(execTool).exists()
    }

    /**
     * "cmake" followed by the toolset kind's default executable extension.
     */
    internal fun CPPToolSet.Kind.systemCMakeExeName(): String = "cmake" + this.defaultExecutableExtension

    @JvmStatic
    fun systemCMakeExeName(kind: CPPToolSet.Kind): String = kind.systemCMakeExeName()

    @JvmStatic
    @VisibleForTesting
    @Throws(ExecutionException::class)
    fun parseVersionLines(versionLines: Array<String>?): String? {
      // The second argument to nullize makes a blank line count as null, so a null array, an empty
      // array or a blank first line all return null.
      val header = if (versionLines != null) StringUtil.nullize(versionLines.firstOrNull(), true) else null
      if (header == null) return null

      val matcher: Matcher = VERSION_PATTERN.matcher(header)
      val matches = matcher.find()
      // A header that doesn't match is logged as a warning and gives null rather than an
      // exception.
      if (!matches) {
        LOG.warn("Couldn't find CMake version in header \"${header}\"")
        return null
      }
      return matcher.group(2)
    }

    @JvmStatic
    fun checkVersion(version: String): String? {
      // Returns whatever CPPToolchainsUtil.checkVersion reports for the parsed version against the
      // MIN_VERSION to MAX_VERSION range.
      return CPPToolchainsUtil.checkVersion(MIN_VERSION, MAX_VERSION, parseToolVersion(version))
    }

    @JvmStatic
    @VisibleForTesting
    fun parseToolVersion(version: String): ToolVersion {
      return ToolVersion.parse(version, CPPToolchainsUtil.VERSION_PATTERN)
    }

    @JvmStatic
    @TestOnly
    fun setHashCalculatorInTests(hashCalculatorInTests: Supplier<String>?) {
      ourHashCalculatorInTests = hashCalculatorInTests
    }

    @JvmStatic
    fun getBundledCMakeBinary(): File {
      return getBundledCMakeToolBinary(ToolKind.CMAKE)
    }

    @JvmStatic
    fun hasBundledCMake(): Boolean {
      return hasBundledTool(ToolKind.CMAKE)
    }

    @JvmStatic
    fun getBundledCMake(env: CPPEnvironment): CMakeExecutableTool {
      return CMakeExecutableTool(getBundledCMakeToolBinary(ToolKind.CMAKE), env)
    }

    @JvmStatic
    @Throws(ExecutionException::class)
    fun readCMakeVersion(toolchain: Toolchain?): String? {
      // A null toolchain returns null early through the elvis return. Unlike readCMakeToolVersion,
      // an ExecutionException from readVersion reaches the caller here.
      return CPPEnvironment(toolchain ?: return null).cmake?.readVersion()
    }

    @JvmStatic
    fun readCMakeToolVersion(toolchain: Toolchain?): ToolVersion? {
      // readToolVersion swallows ExecutionException, so this returns null on a failed run, on a
      // missing CMake or on a null toolchain.
      return doWithToolchainCMake(toolchain) { obj: CMakeExecutableTool -> obj.readToolVersion() }
    }

    @JvmStatic
    fun readCMakeToolVersion(environment: CPPEnvironment): ToolVersion? {
      return doWithToolchainCMake(environment) { obj: CMakeExecutableTool -> obj.readToolVersion() }
    }

    private fun <T> doWithToolchainCMake(toolchain: Toolchain?, function: Function<CMakeExecutableTool, T>): T? {
      // A new CPPEnvironment is built on every call.
      val cmake = toolchain?.let { CPPEnvironment(toolchain).cmake }
      return if (cmake != null) function.apply(cmake) else null
    }

    private fun <T> doWithToolchainCMake(environment: CPPEnvironment, function: Function<CMakeExecutableTool, T>): T? {
      val cmake = environment.cmake
      return if (cmake != null) function.apply(cmake) else null
    }
  }

  /**
   * DAP is returned only for CMake 3.27 or newer outside Cygwin; every other case gives NONE.
   */
  enum class CMakeDebugProtocol {
    NONE, DAP
  }
}
