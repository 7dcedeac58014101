package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.regex.Pattern

/**
 * GCC and compilers with its command line (Clang): runs the preprocessor on an empty source with
 * "-dM -E -v", which prints the predefined macros to stdout and the header search list to stderr.
 */
open class GCCCompiler(executable: File,
                       workingDirectory: File,
                       environment: CidrToolEnvironment,
                       tempFilesPool: TempFilesPool) : OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {

  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind, switches: CidrCompilerSwitches): CompilerInfo {
    val filteredSwitches = filterOptions(switches, SKIPPED_OPTIONS.toMutableSet())
    var file: Path? = null
    try {
      val host = myEnvironment.hostMachine
      file = myTempFilesPool.writeToTempFile(host, "", host.tempDirectory, "compiler-file", "." + languageKind.defaultSourceExtension)
      val commandLine = GeneralCommandLine(myExecutable.path)
        .withParameters(filteredSwitches.getList(CidrCompilerSwitches.Format.RAW))
        .withParameters("-x", languageOption(languageKind), "-dM", "-E", "-v", myEnvironment.toEnvPath(file.toString()))
        .withWorkDirectory(myWorkingDirectory)
      val commandLineString = commandLine.commandLineString
      LOG.debug("Running: $commandLineString")
      val output = outCompilerRunner.run(commandLine, myEnvironment)
      checkCompilerOutput(output, commandLineString)

      val defines = output.stdoutLines.map { it.trim() }.filter { it.startsWith("#define ") }
      val headersSearchPaths = collectHeaderSearchPaths(output.stderr.lines(), myEnvironment, myWorkingDirectory)
      return CompilerInfo(filteredSwitches, defines, emptyMap(), headersSearchPaths, emptyList(), emptyList(), emptyList(),
                          output.exitCode)
    }
    catch (e: IOException) {
      throw ExecutionException(e)
    }
    finally {
      file?.let { myTempFilesPool.delete(it) }
    }
  }

  /** The first group of the pattern in what "--version" prints; null when the compiler does not run or nothing matches. */
  fun readVersion(pattern: Pattern): String? =
    doReadVersion(listOf("--version")) { output -> pattern.matcher(output.stdout).takeIf { it.find() }?.group(1) }

  companion object {
    /** Output, dependency-file and compile-only switches: the info run makes its own. */
    private val SKIPPED_OPTIONS = setOf("-o", "-c", "-S", "-E", "-M", "-MM", "-MD", "-MMD", "-MF", "-MT", "-MQ", "-MP", "-x", "-pipe")

    private const val QUOTE_SEARCH_START = "#include \"...\" search starts here:"
    private const val SEARCH_START = "#include <...> search starts here:"
    private const val SEARCH_END = "End of search list."
    private const val FRAMEWORK_SUFFIX = " (framework directory)"

    /**
     * The #define lines the language engine adds to a clang configuration for its own use; they are
     * the engine's, so none here.
     */
    @JvmStatic
    fun getClangTestMacros(): List<String> = emptyList()

    /** The #define lines by which the language engine models GCC's built-in functions; none here. */
    @JvmStatic
    fun getGCCBuiltInFunctionMacros(): List<String> = emptyList()

    /**
     * The language the last "-x" switch names (as in "-x c++" or "-xc++"); null when there is
     * none or the name is not a C-family one.
     */
    @JvmStatic
    fun resolveLanguage(switches: List<String>): OCLanguageKind? {
      var language: String? = null
      for ((index, switch) in switches.withIndex()) {
        when {
          switch == "-x" -> language = switches.getOrNull(index + 1)
          switch.startsWith("-x") && switch.length > 2 -> language = switch.substring(2)
        }
      }
      return when (language) {
        "c", "c-header", "cpp-output" -> CLanguageKind.C
        "c++", "c++-header", "c++-cpp-output" -> CLanguageKind.CPP
        "objective-c", "objective-c-header" -> CLanguageKind.OBJ_C
        "objective-c++", "objective-c++-header" -> CLanguageKind.OBJ_CPP
        else -> null
      }
    }

    /**
     * Reads the search list that "-v" prints: paths after the quote-include header are user
     * paths, those after the angle-include header are system paths (framework directories are
     * marked as such), up to the end line. Paths are made local through the environment.
     */
    @JvmStatic
    fun collectHeaderSearchPaths(outputLines: List<String>, environment: CidrToolEnvironment, workingDirectory: File): List<HeadersSearchPath> {
      val result = ArrayList<HeadersSearchPath>()
      var kind: HeadersSearchPath.Kind? = null
      for (rawLine in outputLines) {
        val line = rawLine.trimEnd()
        when {
          line == QUOTE_SEARCH_START -> kind = HeadersSearchPath.Kind.USER
          line == SEARCH_START -> kind = HeadersSearchPath.Kind.SYSTEM
          line == SEARCH_END -> kind = null
          kind != null && line.startsWith(" ") -> {
            var path = line.trim()
            var pathKind: HeadersSearchPath.Kind = kind
            if (path.endsWith(FRAMEWORK_SUFFIX)) {
              path = path.removeSuffix(FRAMEWORK_SUFFIX)
              pathKind = HeadersSearchPath.Kind.SYSTEM_FRAMEWORKS
            }
            val localPath = File(environment.toLocalPath(workingDirectory, path)).normalize().path
            result.add(HeadersSearchPath(localPath, pathKind))
          }
        }
      }
      return result
    }

    private fun languageOption(languageKind: OCLanguageKind): String = when {
      languageKind.isCpp && languageKind.isObjC -> "objective-c++"
      languageKind.isObjC -> "objective-c"
      languageKind.isCpp || languageKind.isCuda -> "c++"
      else -> "c"
    }
  }
}
