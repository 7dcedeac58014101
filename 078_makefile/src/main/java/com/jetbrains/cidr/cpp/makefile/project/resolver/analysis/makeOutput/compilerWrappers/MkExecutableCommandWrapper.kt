/*
 * Decides whether a command-line argument invokes the executable named by command. The argument is
 * turned into a path by the support object's path factory, and its parent directory is checked.
 * Its file name, with any ".exe" suffix removed, must then equal the command's value exactly.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.makefile.io.MkPathUtils
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import java.nio.file.InvalidPathException

class MkExecutableCommandWrapper(
  val command: MkParsedArg,
  switchesWithArgument: List<Char> = emptyList(),
  nonOptionArguments: List<MkParsedArg> = emptyList(),
  supportsEnvironmentVariables: Boolean = false,
) : MkCommandWrapper(
  switchesWithArgument = switchesWithArgument,
  nonOptionArguments = nonOptionArguments,
  supportsEnvironmentVariables = supportsEnvironmentVariables,
) {
  override fun toString(): String = command.toString()

  override fun match(arg: MkParsedArg, wrapperPreprocessor: MkCommandWrapperSupport): Boolean {
    val exeFilePath = try {
      // An argument that the path factory rejects with InvalidPathException cannot be the
      // executable, so match returns false instead of throwing.
      wrapperPreprocessor.pathFactory.getPath(arg.value)
    }
    catch (e: InvalidPathException) {
      null
    } ?: return false
    // The executable must either have no parent or reside in a "bin" directory
    val binDirectory = exeFilePath.parent?.fileName
    // "/usr/bin/gcc" passes this check, and so does a bare "gcc" with no parent. "/opt/gcc" fails
    // because its parent's name is "opt".
    if (binDirectory != null && binDirectory.toString() != "bin") {
      return false
    }
    val executable = exeFilePath.fileName ?: return false
    // For example, "bin/gcc.exe" matches a command whose value is "gcc".
    return command.value == MkPathUtils.withoutSuffix(executable.toString(), ".exe")
  }
}
