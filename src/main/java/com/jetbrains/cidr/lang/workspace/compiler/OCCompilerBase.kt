package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

/**
 * Runs a compiler executable on the environment's host and reads its output.
 */
abstract class OCCompilerBase(
  @JvmField protected val myExecutable: File,
  @JvmField protected val myWorkingDirectory: File,
  @JvmField protected val myEnvironment: CidrToolEnvironment,
  @JvmField protected val myTempFilesPool: TempFilesPool,
) : OCCompiler(), OCOptionsFilteringCapable {

  /**
   * Runs a prepared compiler command line on the environment's host.
   */
  fun interface CompilerRunner {
    @Throws(ExecutionException::class)
    fun run(commandLine: GeneralCommandLine, environment: CidrToolEnvironment): ProcessOutput
  }

  protected val outCompilerRunner: CompilerRunner = CompilerRunner { commandLine, environment ->
    environment.hostMachine.runProcess(commandLine, COMPILER_TIMEOUT_MS)
  }

  /**
   * Drops the switches named in [skipOptions] (an "-opt=value" switch is matched by "-opt"); a
   * skipped option that takes its value as the next argument drops that argument too.
   */
  override fun filterOptions(switches: CidrCompilerSwitches, skipOptions: MutableSet<String>): CidrCompilerSwitches {
    val result = ArrayList<String>()
    var skipNext = false
    for (switch in switches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (skipNext) {
        skipNext = false
        continue
      }
      val option = if (switch.startsWith("-") && switch.contains('=')) switch.substringBefore('=') else switch
      if (option in skipOptions) {
        skipNext = option == switch && option in OPTIONS_WITH_SEPARATE_VALUE
        continue
      }
      result.add(switch)
    }
    return CidrCompilerSwitches(result)
  }

  /**
   * Runs the compiler with [args] and reads its version out of the output; null when it does not
   * start, fails, or [parse] finds nothing.
   */
  fun doReadVersion(args: List<String>, parse: (ProcessOutput) -> String?): String? {
    return try {
      val commandLine = GeneralCommandLine(myExecutable.path).withParameters(args).withWorkDirectory(myWorkingDirectory)
      val output = outCompilerRunner.run(commandLine, myEnvironment)
      if (output.isTimeout || output.exitCode != 0) null else parse(output)
    }
    catch (e: ExecutionException) {
      LOG.debug("Cannot read the version of $myExecutable", e)
      null
    }
  }

  /**
   * A compiler that timed out or exited with an error gives no info: the error names the command
   * line and what the compiler printed.
   */
  @Throws(ExecutionException::class)
  protected fun checkCompilerOutput(output: ProcessOutput, commandLine: String) {
    if (output.isTimeout) {
      throw ExecutionException(CidrProjectModelBundle.message("compiler.timed.out", commandLine))
    }
    if (output.exitCode != 0) {
      throw ExecutionException(CidrProjectModelBundle.message("compiler.exited.with.error", commandLine, output.exitCode,
                                                             output.stderr.ifEmpty { output.stdout }.trim()))
    }
  }

  companion object {
    @JvmField
    val LOG: Logger = Logger.getInstance(OCCompilerBase::class.java)

    const val COMPILER_TIMEOUT_MS: Int = 60_000

    private val OPTIONS_WITH_SEPARATE_VALUE = setOf("-o", "-MF", "-MT", "-MQ", "-x", "-include", "-imacros", "-Xclang", "-arch")

    /**
     * The kind of the compiler at [executable], by its name; UNKNOWN when no provider knows it.
     */
    @JvmStatic
    fun resolveCompiler(executable: File): OCCompilerKind = OCCompilerResolver.getInstance().resolve(executable)

    @JvmStatic
    fun getCompilerInstance(kind: OCCompilerKind,
                            executable: File,
                            workingDirectory: File,
                            environment: CidrToolEnvironment,
                            tempFilesPool: TempFilesPool): OCCompiler =
      kind.getCompilerInstance(executable, workingDirectory, environment, tempFilesPool)

    /**
     * The language the switches ask the compiler of this kind for; null when they do not say.
     */
    @JvmStatic
    fun resolveLanguage(kind: OCCompilerKind, switches: List<String>): OCLanguageKind? = kind.resolveLanguage(switches)

  }
}
