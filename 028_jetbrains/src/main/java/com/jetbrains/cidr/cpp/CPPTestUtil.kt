/*
 * Test helpers that read the IDE's current default C/C++ toolchain and derive from it an
 * environment, tool sets, target architectures, the CMake version and compiler executables, plus
 * CMake preset parsing and state resets. Every accessor reads CPPToolchains.getInstance() at call
 * time, so a change made through changeToolchains is seen by the next call. Toolchain edits all go
 * through one path: a write action wrapped in beginUpdate/endUpdate. Compiler lookup follows a
 * fixed order: a -Doc.test.compiler.path.<name> system property first, then a local properties
 * override when running from sources, then platform-specific install paths.
 */
package com.jetbrains.cidr.cpp

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo.isMac
import com.intellij.openapi.util.SystemInfo.isWindows
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.Consumer
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.cpp.cmake.CMakeRunner
import com.jetbrains.cidr.cpp.cmake.presets.FilePresetContent
import com.jetbrains.cidr.cpp.cmake.presets.PresetContent
import com.jetbrains.cidr.cpp.cmake.presets.Schema
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolSetWithHome
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.Cygwin
import com.jetbrains.cidr.cpp.toolchains.MSVC
import com.jetbrains.cidr.cpp.toolchains.MinGW
import com.jetbrains.cidr.cpp.toolchains.WSL
import com.jetbrains.cidr.cpp.toolchains.msvc.MSVCArch
import com.jetbrains.cidr.execution.CidrRunProcessUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import org.assertj.core.api.Assertions.assertThat
import org.intellij.lang.annotations.Language
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Arrays
import java.util.Comparator
import java.util.Properties
import java.util.Scanner
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CPPTestUtil {
  companion object {
    private val LOG = Logger.getInstance(CPPTestUtil::class.java)

    @JvmStatic
    fun getTestCPPEnvironment(): CPPEnvironment {
      return CPPEnvironment(getTestToolchain())
    }

    @JvmStatic
    fun getTestToolchain(): CPPToolchains.Toolchain {
      // Throws NullPointerException when no default toolchain is configured; the getTest*
      // accessors below all go through here and so fail the same way.
      return CPPToolchains.getInstance().defaultToolchain!!
    }

    @JvmStatic
    fun getTestToolSet(): CPPToolSet {
      return getTestToolchain().toolSet
    }

    @JvmStatic
    fun getTestMinGW(): MinGW? {
      return getTestToolchain().minGW
    }

    @JvmStatic
    fun getTestCygwin(): Cygwin? {
      return getTestToolchain().cygwin
    }

    @JvmStatic
    fun getTestWSL(): WSL? {
      return getTestToolchain().wsl
    }

    @JvmStatic
    fun getTestMSVC(): MSVC? {
      return getTestToolchain().msvc
    }

    @JvmStatic
    fun changeTestToolchain(changeFunction: Consumer<CPPToolchains.Toolchain>) {
      val cppToolchains = CPPToolchains.getInstance()
      // Routed through changeToolchains so that editing the default toolchain gets the same write
      // action and update bracket as any other toolchain change.
      changeToolchains(cppToolchains) { value: CPPToolchains ->
        changeFunction.consume(value.getDefaultToolchain())
      }
    }

    @JvmStatic
    fun changeToolchains(changeFunction: Consumer<CPPToolchains>) {
      val cppToolchains = CPPToolchains.getInstance()
      changeToolchains(cppToolchains, changeFunction)
    }

    @JvmStatic
    fun changeToolchains(toolchains: CPPToolchains, changeFunction: Consumer<CPPToolchains>) {
      // runAndWait blocks the caller until the write action has finished. The finally pairs every
      // beginUpdate with an endUpdate even when changeFunction throws, so the toolchains are never
      // left inside an open update.
      WriteAction.runAndWait<RuntimeException> {
        toolchains.beginUpdate()
        try {
          changeFunction.consume(toolchains)
        }
        finally {
          toolchains.endUpdate()
        }
      }
    }

    /**
     * Raw MSVC arch option strings that getTestMSVCTargetArch maps to a target. Those with an x64
     * target, including the cross form "x86_amd64", give X86_64; those with an x86 target, such as
     * "amd64_x86", give I386.
     */
    private val MSVC_ARCH_VALUE_X64 = setOf("x64", "amd64", "x86_amd64")
    private val MSVC_ARCH_VALUES_X86 = setOf("x86", "amd64_x86")

    /**
     * Null when the test toolchain has no MSVC or its options carry no arch; otherwise the raw
     * value of the first component destructured from MSVC.getOptions.
     */
    val testMSVCArchString: @NlsSafe String?
      get() {
        if (getTestMSVC() == null) return null

        val options = getTestToolchain().getToolSetOptions()
        val (arch) = MSVC.getOptions(options)
        return arch?.value
      }

    @JvmStatic
    fun getTestMSVCTargetArch(): ArchitectureType {
      // Example: "x86_amd64" gives X86_64, "amd64_x86" gives I386, and any string in neither set,
      // or a missing one, gives UNKNOWN.
      val archValue = testMSVCArchString ?: return ArchitectureType.UNKNOWN
      if (MSVC_ARCH_VALUE_X64.contains(archValue)) return ArchitectureType.X86_64
      if (MSVC_ARCH_VALUES_X86.contains(archValue)) return ArchitectureType.I386
      return ArchitectureType.UNKNOWN
    }

    @JvmStatic
    fun getTestMinGWArchitecture(): ArchitectureType? {
      val minGW = getTestMinGW() ?: return null
      // A MinGW that is not 64-bit is taken as I386 without running the compiler.
      if (!minGW.isMinGW64) return ArchitectureType.I386

      fun parseTarget(target: String): ArchitectureType {
        return when (target) {
          "x86_64-w64-mingw32" -> ArchitectureType.X86_64
          "i686-w64-mingw32" -> ArchitectureType.I386
          else -> ArchitectureType.UNKNOWN
        }
      }
      // gcc -v prints its configuration to stderr, so the error stream is scanned below; the
      // environment is prepared as for a build so that gcc can start.
      val gcc = GeneralCommandLine(minGW.getSubFilePath("bin\\gcc.exe"))
      gcc.addParameter("-v")
      minGW.prepareEnvironment(gcc, CidrToolEnvironment.PrepareFor.BUILD, ArrayList())
      try {
        Scanner(gcc.createProcess().errorStream).use { scanner ->
          while (scanner.hasNext()) {
            // findInLine searches only the current line. On a match the scanner sits just after
            // "Target:", so next() returns the triple, e.g. "x86_64-w64-mingw32" gives X86_64.
            // Lines without a match are skipped with nextLine.
            if (scanner.findInLine("Target:") != null) {
              return parseTarget(scanner.next())
            }
            scanner.nextLine()
          }
        }
      }
      catch (ex: NoSuchElementException) {
        // Errors are logged, not thrown, so the caller gets UNKNOWN, the same result as when no
        // Target line appears.
        CPPLog.LOG.error("Cannot parse gcc -v output", ex)
      }
      catch (ex: ExecutionException) {
        CPPLog.LOG.error(ex.message)
      }
      return ArchitectureType.UNKNOWN
    }

    @JvmStatic
    fun getTestCMakeVersion(): String {
      try {
        val cppEnvironment = getTestCPPEnvironment()
        // The two !! throw NullPointerException when the environment has no CMake or no version
        // could be read; only ExecutionException is wrapped.
        return cppEnvironment.cMake!!.readVersion()!!
      }
      catch (e: ExecutionException) {
        throw RuntimeException("Cannot read current cmake version", e)
      }
    }

    @JvmStatic
    fun getTestCMakeParsedVersion(): Version {
      // An unparseable version string makes parseVersion return null, which surfaces here as
      // NullPointerException.
      return Version.parseVersion(getTestCMakeVersion())!!
    }

    /**
     * Computed afresh on every get, so each access reads the CMake version again.
     */
    @JvmStatic
    val testCMakeParsedToolVersion: ToolVersion
      get() = ToolVersion(getTestCMakeParsedVersion())

    @JvmStatic
    fun getCMakeOutput(vararg cmakeOptions: @NlsSafe String): List<String> {
      val environment = getTestCPPEnvironment()
      // The fresh temporary directory is passed to CMakeRunner.buildCommandLine as its directory
      // argument, and the finally deletes it whether or not the run succeeds.
      val variableName = FileUtil.createTempDirectory("cmake_output_dir", null)
      try {
        val output = environment.getHostMachine()
          .runProcess(
            CMakeRunner.buildCommandLine(
              environment, variableName, listOf<String>(*cmakeOptions), false, emptyMap()), 0
          )

        return output.getStdoutLines()
      }
      finally {
        FileUtil.delete(variableName)
      }
    }

    /**
     * A system property such as -Doc.test.compiler.path.gcc=/path/to/gcc overrides discovery.
     * Existence is asserted only for a local host machine; for a remote one the path belongs to
     * that machine and is not checked.
     */
    private fun getCustomCompiler(compiler: String): File? {
      val key = "oc.test.compiler.path.$compiler"
      val value = System.getProperty(key)
      if (value != null) {
        val hostMachine = getTestCPPEnvironment().getHostMachine()
        val result = File(value)

        assertThat(hostMachine.isRemote || result.exists()).isTrue()
        return result
      }
      return null
    }

    /**
     * On Windows the version is ignored: bin/gcc.exe is taken from the Cygwin home, else from the
     * MinGW home, else null. On macOS, for FIVE the candidates are /opt/local/bin/gcc-mp-5,
     * /usr/local/bin/gcc-5 and /usr/bin/gcc-5, in that order. The returned file may not exist; the
     * caller checks.
     */
    private fun getGCC(version: GCCVersion): File? {
      var result: File?
      val gccVersion = version.fileSuffix()
      if (isWindows) {
        val cygwin = getTestCygwin()
        val toolSet: CPPToolSetWithHome? = if (cygwin != null) cygwin else getTestMinGW()
        if (toolSet == null) return null
        result = toolSet.getSubFile("bin/gcc.exe")
      }
      else if (isMac) {
        result = File("/opt/local/bin/gcc-mp${gccVersion}")
        if (!result.exists()) {
          result = File("/usr/local/bin/gcc${gccVersion}")
        }
        if (!result.exists()) {
          result = File("/usr/bin/gcc${gccVersion}")
        }
      }
      else {
        result = File("/usr/bin/gcc${gccVersion}")
      }
      return result
    }

    private fun reportNoGCC(result: File, version: GCCVersion) {
      LOG.error("GCC not found at ${result} (${version})! GCC executable could be specified with -Doc.test.compiler.path.gcc")
    }

    @JvmStatic
    fun getTestGCC(): File? {
      var result = getCustomCompiler("gcc")
      if (result != null) return result

      // Null only when a local properties file sets GCCVersion to NONE; then no GCC is reported
      // and no error is logged.
      val testVersion = customizeForLocalRun(GCCVersion.DEFAULT) ?: return null

      result = getGCC(testVersion)

      // A missing file is logged as an error but still returned, so callers must not assume the
      // file exists.
      if (result != null && !result.exists()) {
        reportNoGCC(result, testVersion)
      }
      return result
    }

    /**
     * On Windows only a WSL setup yields a path, /usr/bin/clang. On macOS, for SIX the candidates
     * are /opt/local/bin/clang-mp-6.0, /usr/local/bin/clang-6.0,
     * /usr/local/opt/llvm@6/bin/clang-6.0 and /usr/bin/clang-6.0, in that order; the last
     * candidate is returned even if it does not exist.
     */
    private fun getClang(version: ClangVersion): File? {
      var result: File?
      val clangVersion = version.fileSuffix
      if (isWindows) {
        if (getTestWSL() != null) {
          result = File("/usr/bin/clang")
          return result
        }

        // any other custom setup should provide custom compiler using -Doc.test.compiler.path.clang=...
        return null
      }
      if (isMac) {
        result = File("/opt/local/bin/clang-mp${clangVersion}")
        if (!result.exists()) {
          result = File("/usr/local/bin/clang${clangVersion}")
        }
        if (!result.exists()) {
          result = File("/usr/local/opt/llvm${version.brewSuffix}/bin/clang${clangVersion}")
        }
        if (!result.exists()) {
          result = File("/usr/bin/clang${clangVersion}")
        }
      }
      else {
        result = File("/usr/bin/clang${clangVersion}")
      }
      return result
    }

    private fun reportNoClang(result: File, version: ClangVersion) {
      LOG.error("Clang not found at ${result} (${version})! Clang executable could be specified with -Doc.test.compiler.path.clang")
    }

    @JvmStatic
    fun getTestClang(): File? {
      var result = getCustomCompiler("clang")
      if (result != null) return result

      val testVersion = customizeForLocalRun(ClangVersion.DEFAULT) ?: return null

      result = getClang(testVersion)
      // A missing file is not reported on Windows, where the only path getClang returns is the
      // WSL-side /usr/bin/clang.
      if (result != null && !result.exists() && !isWindows) {
        reportNoClang(result, testVersion)
      }
      return result
    }

    /**
     * Lookup order: the system property, then a required MSVC compiler, then the registry, then a
     * directory derived from the MSVC tool set home (null when the tool set is not MSVC).
     * getTestMSVCCompiler can throw here for an MSVC tool set that has no cl.exe.
     */
    @JvmStatic
    fun getTestClangCl(): File? {
      if (!isWindows) return null
      val customClangCl = getCustomCompiler("clang-cl")
      if (customClangCl != null) return customClangCl

      val msvcCompiler = getTestMSVCCompiler() ?: return null //if no msvc we cannot use clang-cl

      val clDirFromRegistry = CPPToolchains.clangClDirFromRegistry()
      if (clDirFromRegistry != null) return clDirFromRegistry

      val toolset = getTestToolSet()
      val msvcToolsetPath = if (toolset.isMSVC) ((toolset as MSVC).homePath) else null
      return CPPToolchains.clangClDirFromMSVC(msvcToolsetPath)
    }

    /**
     * Found only through -Doc.test.compiler.path.nvcc; no installation paths are searched.
     */
    fun getTestNVCC(): File? {
      return getCustomCompiler("nvcc")
    }

    /**
     * After the property override, a non-MSVC tool set gives null. Otherwise the older
     * VC\bin\cl.exe layout is tried first, then the first version directory under VC\Tools\MSVC in
     * descending path-name order, with bin\Host<source>\<target>\cl.exe for the arch from
     * cpp.test.msvc.arch or the default. An MSVC tool set with neither file throws.
     */
    @JvmStatic
    fun getTestMSVCCompiler(): File? {
      var result = getCustomCompiler("msvc")
      if (result != null) return result

      val toolset = getTestToolSet()
      if (!toolset.isMSVC) return null
      val msvc = toolset as MSVC
      result = File(msvc.homePath, "VC\\bin\\cl.exe")
      if (result.exists()) return result
      val msvcFolder = File(msvc.homePath, "VC\\Tools\\MSVC")
      val listFiles = msvcFolder.listFiles { obj: File -> obj.isDirectory() }
      if (listFiles != null) {
        Arrays.sort(listFiles, Comparator.reverseOrder())
        val targetString = System.getProperty("cpp.test.msvc.arch")
        // The !! throws NullPointerException when cpp.test.msvc.arch holds a string that
        // MSVCArch.fromString cannot parse.
        val defaultArch = (if (targetString == null) MSVC.Arch.getDefault().arch else MSVCArch.fromString(targetString))!!

        result = File(
          listFiles[0],
          ("bin\\Host" + MSVCArch.toMSVCString(defaultArch.source, true)
           + "\\" + MSVCArch.toMSVCString(defaultArch.target, true) + "\\cl.exe"))

        if (result.exists()) return result
      }

      throw RuntimeException("Compiler executable not found for $toolset")
    }

    /**
     * Probes GCC, Clang, MSVC and clang-cl in that order and keeps only non-null results. A GCC or
     * Clang entry may point to a missing file, and the MSVC probe can throw instead of returning
     * null.
     */
    @JvmStatic
    fun getAvailableCompilers(): List<com.intellij.openapi.util.Pair<OCCompilerKind, File>> {
      val result: MutableList<com.intellij.openapi.util.Pair<OCCompilerKind, File>> = ArrayList()
      var toolchain = getTestGCC()
      if (toolchain != null) {
        result.add(com.intellij.openapi.util.Pair(GCCCompilerKind, toolchain))
      }
      toolchain = getTestClang()
      if (toolchain != null) {
        result.add(com.intellij.openapi.util.Pair(ClangCompilerKind, toolchain))
      }
      toolchain = getTestMSVCCompiler()
      if (toolchain != null) {
        result.add(com.intellij.openapi.util.Pair(MSVCCompilerKind, toolchain))
      }
      toolchain = getTestClangCl()
      if (toolchain != null) {
        result.add(com.intellij.openapi.util.Pair(ClangClCompilerKind, toolchain))
      }
      return result
    }

    /**
     * Runs gcc -dumpmachine and keeps the text before the first "-", so "x86_64-pc-cygwin" gives
     * "x86_64". Returns null when gcc is not an executable file or prints nothing.
     */
    @RequiresBackgroundThread
    private fun readArchitecture(cygwinWithMinGW: CPPToolSetWithHome): @NlsSafe String? {
      val gcc = cygwinWithMinGW.getSubFile("/bin/gcc.exe")
      if (gcc.isFile && gcc.canExecute()) {
        val machine = ExecUtil.execAndReadLine(GeneralCommandLine(gcc.absolutePath, "-dumpmachine"))
        return if (machine != null) machine.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] else null
      }
      return null
    }

    /**
     * Cygwin is preferred. With only a non-64-bit MinGW the result is "i686" without running
     * anything; otherwise the assertions fail when neither tool set exists or the detected machine
     * is not i686 or x86_64.
     */
    @RequiresBackgroundThread
    private fun readMachine(): @NlsSafe String {
      var cygwinWithMinGW: CPPToolSetWithHome? = getTestCygwin()
      if (cygwinWithMinGW == null) {
        cygwinWithMinGW = getTestMinGW()
        if (cygwinWithMinGW != null && !(cygwinWithMinGW as MinGW).isMinGW64) return "i686"
      }

      assertThat(cygwinWithMinGW).withFailMessage("Neither MinGW nor Cygwin exist!").isNotNull

      val machine = readArchitecture(cygwinWithMinGW!!)

      assertThat(machine).isIn("i686", "x86_64")
      return machine!!
    }

    @JvmStatic
    @RequiresBackgroundThread
    fun shouldRunArch(machine: @NlsSafe String): Boolean {
      // && binds tighter than ||, so this is always true off Windows, false on Windows with WSL,
      // and otherwise true only when machine equals the detected one. readMachine runs only in
      // that last case.
      return !isWindows || getTestWSL() == null && machine == readMachine()
    }

    /**
     * fileSuffix is appended to binary names and brewSuffix to the llvm keg directory; DEFAULT has
     * both empty, which gives plain "clang" and "llvm".
     */
    private enum class ClangVersion(val fileSuffix: @NlsSafe String, val brewSuffix: @NlsSafe String) {
      DEFAULT("", ""), FIVE("-5.0", "@5"), SIX("-6.0", "@6"), SEVEN("-7.0", "@7")
    }


    private enum class GCCVersion(val suffix: String) {
      DEFAULT(""), FIVE("5"), SIX("6"), SEVEN("7"), EIGHT("8");

      /**
       * DEFAULT keeps the empty suffix, giving "gcc"; the others get a hyphen, e.g. EIGHT gives
       * "-8".
       */
      fun fileSuffix() = if (this == DEFAULT) {
        suffix
      }
      else {
        "-$suffix"
      }
    }

    /**
     * The enum's simple name forms the key, e.g. GCCVersion.version=SEVEN selects SEVEN.
     */
    private inline fun <reified E : Enum<E>> customizeForLocalRun(version: E): E? {
      return if (PluginManagerCore.isRunningFromSources()) {
        // A local run may pick the compiler version (or NONE) from a properties file in the user's home directory,
        // keyed by "<enum name>.version".
        val customConfigPath = Paths.get(System.getProperty("user.home"), "CPPTestCase_available_compilers.properties")
        try {
          Files.newBufferedReader(customConfigPath).use { reader ->
            val props = Properties()
            props.load(reader)
            val realName = E::class.simpleName
            val configuredVersion = props.getProperty("$realName.version", "")
            if (configuredVersion.contentEquals("NONE")) {
              return null
            }
            else {
              // Matching is exact and case-sensitive against constant names; a missing key gives
              // "", which matches no constant, so version is returned, as for any unknown value.
              return E::class.java.enumConstants.find { configuredVersion.contentEquals(it.name) } ?: version
            }
          }
        }
        catch (e: IOException) {
          // A missing or unreadable properties file falls back to the passed version.
          version
        }
      }
      else {
        // but even if there are no custom user config use at least default versions
        version
      }
    }

    @JvmStatic
    fun isUnixLikeEnvironment(): Boolean {
      val toolSetKind = getTestToolSet().kind
      // True for system Unix, SSH and Docker tool set kinds, or whenever Cygwin, MinGW or WSL is
      // configured, whatever the kind.
      return setOf(CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET, CPPToolSet.Kind.SSH, CPPToolSet.Kind.DOCKER).contains(toolSetKind) ||
             getTestCygwin() != null ||
             getTestMinGW() != null ||
             getTestWSL() != null
    }

    /**
     * Both contents stay in memory and are tagged with the same path; global content comes first
     * and user content second, in the order handed to Schema.loadFrom.
     */
    fun parseCMakePresets(path: Path,
                          globalContent: @Language("JSON") String,
                          userContent: @Language("JSON") String? = null): Schema {
      val contents = mutableListOf<PresetContent>().apply {
        add(EmulatedPresetContent(globalContent, path))
        if (userContent != null) {
          add(EmulatedPresetContent(userContent, path))
        }
      }

      return Schema.loadFrom(path, contents)
    }

    /**
     * Unlike parseCMakePresets, each content is written to and read back from a real temporary
     * file through FilePresetContent.
     */
    fun parseCMakePresetsUsingTmpFile(path: Path,
                          globalContent: @Language("JSON") String,
                          userContent: @Language("JSON") String? = null): Schema {
      val contents = mutableListOf<PresetContent>().apply {
        add(TmpFileBackedPresetContent(globalContent))
        if (userContent != null) {
          add(TmpFileBackedPresetContent(userContent))
        }
      }

      return Schema.loadFrom(path, contents)
    }

    private class EmulatedPresetContent(override val data: @Language("JSON") String, override val file: Path) : PresetContent

    private class TmpFileBackedPresetContent(rawData: @Language("JSON") String) : PresetContent {
      /**
       * Runs on first access only: the temp file is created, written, read through
       * FilePresetContent and deleted in finally, so it exists only during that read, and later
       * accesses return the cached text.
       */
      override val data: String by lazy {
        var file: File? = null
        try {
          file = FileUtil.createTempFile("clion-preset-test", null)
          FileUtil.writeToFile(file, rawData)
          val path = file.toPath()

          FilePresetContent(path).data
        } finally {
          file?.let { FileUtil.delete(it) }
        }
      }

      /**
       * A fixed relative path, not the temporary file, which is already deleted once data has been
       * read.
       */
      override val file: Path
        get() = Path.of("tmpfile")
    }

    /**
     * Recomputed on each get from the host OS. The seconds and nanosecond parts of the returned
     * timeout are summed into a Kotlin Duration, e.g. 1 s and 500000000 ns give 1.5 s.
     */
    val CMakeReadVersionTimeout: Duration
      get() {
        val os = getTestCPPEnvironment().hostMachine.os
        return CidrRunProcessUtil.getReadVersionTimeout(os).let { timeout ->
          timeout.seconds.toDuration(DurationUnit.SECONDS) + timeout.nano.toDuration(DurationUnit.NANOSECONDS)
        }
      }

    fun withEnvironmentReset(block: () -> Unit) {
      // Captured before block runs and set back in finally through changeTestToolchain, so the
      // environment is restored whether block returns or throws.
      val environment = getTestToolchain().environment
      try {
        block()
      } finally {
        changeTestToolchain { it.setEnvironment(environment) }
      }
    }

    /**
     * After block, whether it succeeds or fails, every toolchain is removed and one fresh test
     * toolchain from createTestToolchain is added. On failure the reset happens before the
     * original Throwable is rethrown.
     */
    suspend fun withToolchainReset(block: suspend () -> Unit) {
      try {
        block()
      } catch (e: Throwable) {
        changeToolchains { toolChains ->
          toolChains.toolchains.forEach { toolChains.removeToolchain(it) }

          toolChains.addToolchain(CPPToolchains.getInstance().createTestToolchain())
        }

        throw e
      }

      changeToolchains { toolChains ->
        toolChains.toolchains.forEach { toolChains.removeToolchain(it) }

        toolChains.addToolchain(CPPToolchains.getInstance().createTestToolchain())
      }
    }
  }

}
