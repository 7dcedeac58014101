package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.shellScriptWriters

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathMapper
import com.jetbrains.cidr.cpp.makefile.io.MkPathUtils
import com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.api.MkShellScriptWriter
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkPosixCommandLineParser
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import org.intellij.lang.annotations.Language
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

open class MkPosixShellScriptWriter(
  final override val environment: CPPEnvironment,
  final override val defaultCharset: Charset,
) : MkShellScriptWriter, MkPathMapper by MkEnvironmentAwarePathMapper.asPathMapper(environment) {

  final override val scriptExtension: String = "sh"
  final override val newLine: String = "\n"


  override fun setExecutable(scriptFile: Path) {
    try {
      val perms = PosixFilePermissions.fromString("rwxr-xr-x")
      Files.setPosixFilePermissions(scriptFile, perms)
    } catch (e: UnsupportedOperationException) {
      LOGGER.warn(
        """The file system of "$scriptFile" (${scriptFile.javaClass.simpleName}) doesn't support POSIX file attributes (${scriptFile.fileSystem.javaClass.simpleName}).""")
    }
  }

  final override fun writeAndReturnCommandLine(
    @Language("sh") scriptContent: String,
    interpreterDiagnosticsEnabled: Boolean,
  ): Pair<Path, List<MkParsedArg>> {
    val scriptFile = newScriptFile()
    // readLines splits on any line terminator, so CRLF input is normalised to the writer's "\n".
    val userInputLines = scriptContent.reader().readLines()
    val effectiveScriptContent = buildList {
      // Always copy the "Shebang" (`#!`) line to the script file, if present, to produce a valid shell script and to run it like
      // it was a regular executable script.
      if (userInputLines.startsWithHashBang()) {
        // The user's own shebang must stay the first line, or it would be treated as an ordinary
        // comment.
        add(userInputLines[0])  // <- the first one.
      }
      else {
        add("#!/bin/sh")
      }

      // Check whether the interpreter is a Bourne shell, which understands the `set` options below.
      val interpreterEnvPath = userInputLines.getInterpreterPath()
      val interpreterLocalPath = interpreterEnvPath.toLocalPath()
      // An interpreter that cannot be mapped to a local path is treated as not a Bourne shell, so
      // no set options are emitted.
      val interpreterIsBourneShell = interpreterLocalPath != null && interpreterLocalPath.isBourneShell()
      LOGGER.info(
        "Running commands using interpreter: $interpreterEnvPath; is Bourne shell: $interpreterIsBourneShell")
      // The set options are emitted only for Bourne shells; other interpreters might reject them.
      if (interpreterIsBourneShell) {
        // Enable shell tracing for long-running commands if requested by the user.
        if (interpreterDiagnosticsEnabled) {
          add("set -x")
        }
        else {
          add("set +x")
        }

        // Bail out on the first failing command.
        add("set -e")
      }

      // Copy the user input lines with the "Shebang" line removed.
      addAll(if (userInputLines.startsWithHashBang()) userInputLines.subList(1, userInputLines.size) else userInputLines)
    }
    scriptFile.fillScriptFile(content = effectiveScriptContent)
    // Interpreter arguments are parsed from the original lines, not the generated ones, so the
    // default "#!/bin/sh" is not parsed again.
    return scriptFile to buildCommandLine(scriptFile, userInputLines.getInterpreterArgs())
  }

  companion object {
    private val LOGGER = Logger.getInstance(MkPosixShellScriptWriter::class.java)

    private fun List<String>.startsWithHashBang() = isNotEmpty() && this[0].startsWith("#!")

    private fun List<String>.getInterpreterArgs() = if (startsWithHashBang()) {
      val firstLine = this[0]
      // Drops the two-character "#!" prefix; "#!/bin/bash -e" yields the arguments "/bin/bash" and
      // "-e".
      val args = MkPosixCommandLineParser.mkPosixCommandLineParser.toParsedArgs(MkRawCommand(firstLine.substring(2)))
      // A bare "#!" line with no command falls back to /bin/sh.
      args.ifEmpty { listOf(MkParsedArg("/bin/sh")) }
    }
    else {
      // No hash-bang line. Defaulting to "/bin/sh".
      listOf(MkParsedArg("/bin/sh"))
    }

    /**
     * Never empty, because both branches of getInterpreterArgs yield at least one argument.
     */
    private fun List<String>.getInterpreterPath() = getInterpreterArgs()[0]
  }
}
