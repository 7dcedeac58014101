/*
 * Turns one compilation command into a CPPCommandObject with local paths, or into a typed failure
 * for the first check that fails. The command holds a working directory, a source file, and either
 * a raw command line or an argument list. parse checks these in a fixed order: directory, source
 * file, compiler token, then compiler executable, and returns early at each stage. The
 * ensureActive calls between stages let cancellation of a Job in the supplied context stop the
 * work. Compiler lookups through an environment are memoized for the lifetime of the parser
 * instance.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.project.command.CPPCommandDataContext
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand
import com.jetbrains.cidr.cpp.toolchains.CPPCompilerSwitchesUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.TestOnly
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A null environment means paths are parsed as given on the host, and neither the directory nor
 * the file is checked for existence.
 */
class CPPCompilationCommandParser(
  val environment: CPPEnvironment?,
  @field:TestOnly val dataContext: CPPCommandDataContext? = null,
  context: CoroutineContext = EmptyCoroutineContext
) : CoroutineScope {

  /**
   * Work dispatched through this scope runs on the calling thread; ensureActive only has an effect
   * if context carries a Job.
   */
  override val coroutineContext: CoroutineContext =
    ConcurrencyUtil.newSameThreadExecutorService().asCoroutineDispatcher() + context

  private companion object {
    private val LOG = logger<CPPCompilationCommandParser>()

    private fun toIncorrectDirectory(command: CPPCompilationCommand) = IncorrectDirectory(command.directory, command.toUserString())
    private fun toIncorrectFile(command: CPPCompilationCommand) = IncorrectFile(command.file, command.toUserString())

    @TestOnly
    private fun expandMacros(command: CPPCompilationCommand, context: CPPCommandDataContext): CPPCompilationCommand {
      return command.copy(
        context.expandInString(command.directory)!!,
        context.expandInString(command.file)!!,
        context.expandInString(command.command),
        command.arguments.mapNotNull { arg -> context.expandInString(arg) }
      )
    }

    @TestOnly
    private fun getDefaultArgsFormat() = when {
      SystemInfo.isWindows -> CidrCompilerSwitches.Format.WINDOWS_SHELL
      else -> CidrCompilerSwitches.Format.BASH_SHELL
    }

    private fun getArgsFormat(env: CPPEnvironment) = CPPCompilerSwitchesUtil.getFlagsFormat(env)

    /**
     * Relative paths are converted against localBaseDir, and the conversion is asserted to be
     * non-null; a string that Paths rejects is logged and gives null.
     */
    private fun toLocalPath(env: CPPEnvironment, localBaseDir: Path? = null, absoluteOrRelativeEnvPath: String): Path? {
      val localPath = env.toLocalPath(localBaseDir?.toFile(), absoluteOrRelativeEnvPath)!!
      return getPathOrNull(localPath, onError(localPath))
    }

    private fun isDirectory(path: Path) = Files.isDirectory(path)

    private fun isRegularFile(path: Path) = Files.isRegularFile(path)

    /**
     * Builds the logging callback handed to getPathOrNull; callers here pass only first, so the
     * list of extra quoted names is empty.
     */
    private fun onError(first: String, vararg more: String): (String) -> Unit = { message ->
      LOG.warn("Failed to convert \"$first\" ${more.asSequence().map { "\"$it\"" }.joinToString()} to a path: $message")
    }
  }


  fun parse(command: CPPCompilationCommand): CPPCommandParserResult {
    val myCommand = when (dataContext) {
      null -> command
      else -> {
        // Macro expansion is meant only for unit test mode, which this asserts.
        CPPLog.LOG.assertTrue(ApplicationManager.getApplication().isUnitTestMode)
        expandMacros(command, dataContext)
      }
    }

    if (myCommand.directory.isEmpty()) {
      return toIncorrectDirectory(myCommand)
    }

    val localDirectory = when (environment) {
      null -> getPathOrNull(myCommand.directory, onError(myCommand.directory))
      else -> toLocalPath(environment, null, myCommand.directory)
    }

    // The directory must exist only for a local environment; with no environment or a remote host,
    // a successful path conversion is enough.
    if (localDirectory == null || !(environment == null || environment.hostMachine.isRemote || isDirectory(localDirectory))) {
      return toIncorrectDirectory(myCommand)
    }

    ensureActive()

    if (myCommand.file.isEmpty()) {
      return toIncorrectFile(myCommand)
    }

    // With an environment, a relative file is resolved against the local directory and normalized,
    // so "src/../a.c" in /p gives /p/a.c; without one, the raw string is used as is.
    val localFile = when (environment) {
      null -> getPathOrNull(myCommand.file, onError(myCommand.file))
      else -> toLocalPath(environment, localDirectory, myCommand.file)?.normalize()
    }

    if (localFile == null || localFile.toString().isEmpty()) {
      return toIncorrectFile(myCommand)
    }

    // Existence is checked for any non-null environment, remote or not, and the failure splits the
    // path into a file name and its parent directory.
    if (environment != null && !isRegularFile(localFile)) {
      return FileDoesNotExist(localFile)
    }

    ensureActive()

    val argsFormat = environment?.let { env -> getArgsFormat(env) } ?: getDefaultArgsFormat()
    val args: List<String>

    // In both forms, args[0] is the compiler: either it is the first element of the argument list,
    // or the command line is split by argsFormat. Only the list form rejects an empty first
    // element here.
    val compilerPath = when (val commandLine = myCommand.command) {
      null -> {
        args = myCommand.arguments
        args.firstOrNull()?.takeIf(String::isNotEmpty) ?: return NoCompilerExecutable(
          myCommand.file, myCommand.directory, myCommand.toUserString()
        )
      }
      else -> {
        args = CidrSwitchBuilder.parseArgs(commandLine, argsFormat)
        if (args.isEmpty()) {
          return NoCommand(
            myCommand.file, myCommand.directory, myCommand.toUserString()
          )
        }

        args.first()
      }
    }

    // Without an environment, the compiler token is only parsed as a path and never searched for,
    // so "cc" stays the relative path cc.
    val compilerExecutable = when (environment) {
      null -> getPathOrNull(compilerPath, onError(compilerPath))
      else -> toLocalExecutable(environment, localDirectory, compilerPath)
    }
    // Arguments exclude the compiler, e.g. ["cc", "-c", "a.c"] gives ["-c", "a.c"]; a list of their own, which the snapshot
    // can store and read back.
    val arguments = ArrayList(args.subList(1, args.size))

    ensureActive()

    // Paths.get("") gives an empty path, so an empty compiler token from a split command line
    // fails at this point.
    if (compilerExecutable == null || compilerExecutable.toString().isEmpty()) {
      return CantFindCompilerExecutable(compilerPath, myCommand.toUserString())
    }

    return CPPCommandParserResult.SuccessCommandObject(
      CPPCommandObject(
        localDirectory.toFile(),
        localFile.toFile(),
        myCommand.file,
        compilerExecutable.toFile(),
        arguments
      )
    )
  }

  // Unresolved executables are cached too, as empty Optionals.
  private val compilerExecutableCache: ConcurrentHashMap<Pair<String?, String>, Optional<Path>> = ConcurrentHashMap()

  /**
   * ConcurrentHashMap cannot hold null values, so storing a null here would record nothing and the
   * lookup would run again on every call. The key leaves out env because each parser has a single
   * environment.
   */
  private fun toLocalExecutable(env: CPPEnvironment, localBaseDir: Path? = null, absoluteOrRelativeEnvPath: String): Path? =
    compilerExecutableCache
      .computeIfAbsent(localBaseDir?.toString() to absoluteOrRelativeEnvPath) {
        Optional.ofNullable(toLocalExecutable0(env, localBaseDir, absoluteOrRelativeEnvPath))
      }
      .orElse(null)

  /**
   * Returns null when the environment reports no executable, gives no path, or the path string is
   * invalid.
   */
  private fun toLocalExecutable0(env: CPPEnvironment, localBaseDir: Path? = null, absoluteOrRelativeEnvPath: String): Path? {
    val result = env.resolveEnvPathToLocalExecutable(localBaseDir, absoluteOrRelativeEnvPath)
    if (!result.isResolvedToExecutable) {
      return null
    }
    return result.path?.let { path ->
      getPathOrNull(path, onError(path))
    }
  }

}
