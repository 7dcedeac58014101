/*
 * Plugs IAR compilers into the language support: IarCompilerKind decides the language and creates
 * an IarCompiler, which runs the compiler once on an empty temporary source to collect its
 * predefined macros. resolveLanguage and collectInfo share CPP_SWITCHES: a C++ switch in the
 * arguments means C++, and when C++ is asked for without one, collectInfo adds "--c++" itself.
 * Header paths come from the "-I" switches rather than from the compiler. The temporary files are
 * deleted after the run, whether it succeeds or throws.
 */
package com.jetbrains.cidr.cpp.embedded.iar

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.OCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The IAR Embedded Workbench C/C++ compilers (iccarm, iccavr, iccrx...). They compile C unless a
 * C++ switch is given; all kinds of them are one kind.
 */
class IarCompilerKind : OCCompilerKind {
  override fun getDisplayName(): String = "IAR"

  /**
   * For example ["--ec++", "main.c"] gives CPP; with no C++ switch it returns null, and no
   * language is decided here.
   */
  override fun resolveLanguage(effectiveArguments: List<String>): OCLanguageKind? =
    if (effectiveArguments.any { it in CPP_SWITCHES }) CLanguageKind.CPP else null

  override fun getSwitchBuilder(generalSwitchBuilder: CidrSwitchBuilder): CompilerSpecificSwitchBuilder? = null

  override fun getCompilerInstance(compilerFile: File,
                                   workingDirectory: File,
                                   toolEnvironment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): OCCompiler =
    IarCompiler(compilerFile, workingDirectory, toolEnvironment, tempFilesPool)

  /**
   * Every instance equals every other, which matches a hashCode that depends only on the class.
   */
  override fun equals(other: Any?): Boolean = other is IarCompilerKind

  override fun hashCode(): Int = javaClass.hashCode()

  override fun toString(): String = displayName

  companion object {
    @JvmField
    val INSTANCE: IarCompilerKind = IarCompilerKind()

    /**
     * Internal so that IarCompiler can also check whether the user already chose C++.
     */
    internal val CPP_SWITCHES = setOf("--c++", "--ec++", "--eec++")
  }
}

/**
 * Asks an IAR compiler for its predefined macros: it compiles an empty source with
 * "--predef_macros", which writes them to a file. The header paths are the "-I" ones of the
 * switches.
 */
private class IarCompiler(executable: File,
                          workingDirectory: File,
                          environment: CidrToolEnvironment,
                          tempFilesPool: TempFilesPool) : OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {

  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind, switches: CidrCompilerSwitches): CompilerInfo {
    val arguments = switches.getList(CidrCompilerSwitches.Format.RAW)
    val files = ArrayList<Path>()
    try {
      val host = myEnvironment.hostMachine
      // Each temporary file is added to files as soon as it is made, so the finally block deletes
      // it even when a later step throws.
      fun tempFile(suffix: String) = myTempFilesPool.writeToTempFile(host, "", host.tempDirectory, "compiler-file", suffix).also { files.add(it) }
      val source = tempFile("." + languageKind.defaultSourceExtension)
      val macros = tempFile(".txt")
      // Adding "--c++" only when no C++ switch is present keeps a second language switch off the
      // command line.
      val cpp = languageKind == CLanguageKind.CPP && arguments.none { it in IarCompilerKind.CPP_SWITCHES }
      // The filter drops every "-o" and "--predef_macros" together with the argument after it, so
      // only the output paths added below are used; ["-o", "a.o", "-Ix"] keeps just ["-Ix"].
      val commandLine = GeneralCommandLine(myExecutable.path)
        .withParameters(arguments.filterIndexed { i, it -> it != "-o" && it != "--predef_macros" && (i == 0 || arguments[i - 1] != "-o" && arguments[i - 1] != "--predef_macros") })
        .withParameters(if (cpp) listOf("--c++") else emptyList())
        .withParameters(myEnvironment.toEnvPath(source.toString()), "--predef_macros", myEnvironment.toEnvPath(macros.toString()),
                        "-o", myEnvironment.toEnvPath(tempFile(".o").toString()))
        .withWorkDirectory(myWorkingDirectory)
      val output = outCompilerRunner.run(commandLine, myEnvironment)
      checkCompilerOutput(output, commandLine.commandLineString)
      // Only lines that start with "#define " after trimming become defines; blank and other lines
      // are dropped.
      val defines = Files.readAllLines(macros).map { it.trim() }.filter { it.startsWith("#define ") }
      val paths = includePaths(arguments).map { HeadersSearchPath(it, HeadersSearchPath.Kind.USER) }
      return CompilerInfo(switches, defines, emptyMap(), paths, emptyList(), emptyList(), emptyList(), output.exitCode)
    }
    catch (e: IOException) {
      // Failures writing or reading the temporary files are rethrown as the ExecutionException the
      // method declares.
      throw ExecutionException(e)
    }
    finally {
      files.forEach { myTempFilesPool.delete(it) }
    }
  }

  /** The paths of "-I path" and "-Ipath". */
  private fun includePaths(arguments: List<String>): List<String> =
    arguments.mapIndexedNotNull { index, argument ->
      when {
        // The separate form takes the next argument; a trailing "-I" gives null and adds no path.
        argument == "-I" -> arguments.getOrNull(index + 1)
        // The joined form: "-Iinc" gives "inc".
        argument.startsWith("-I") -> argument.substring(2)
        else -> null
      }
    }
}
