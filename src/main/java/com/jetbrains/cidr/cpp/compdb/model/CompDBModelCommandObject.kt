/*
 * Turns one compilation-database JSON entry into a command model, or into a failure that names
 * which part is wrong. `createFomJson` works in a fixed order: it validates the JSON, resolves the
 * directory, and resolves the file against that directory. It then splits the compiler from its
 * arguments and checks that the compiler exists, stopping at the first failure. Checks against the
 * disk run only when an environment is given. The `json` property goes the other way and writes
 * the model back as an arguments-form entry.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.PathUtil
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import java.io.File

data class CompDBModelCommandObject(val directory: File,
                                             val file: File,
                                             val originalFilePath: String,
                                             val compilerExecutable: File,
                                             val arguments: List<String>,
                                             val output: String?) {

  /**
   * Built once, on first access. The compiler path is quoted and put in front of the arguments,
   * and `command` is left null so that only the arguments form is written.
   */
  internal val json by lazy {
    CompDBJsonCommandObject(PathUtil.toSystemIndependentName(directory.path),
                            PathUtil.toSystemIndependentName(file.path),
                            command = null,
                            arguments = listOf("\"${PathUtil.toSystemIndependentName(compilerExecutable.path)}\"") + arguments,
                            output = output)
  }

  /** The same command as the converters to resolve configurations take it. */
  fun toCPPCommandObject(): CPPCommandObject = CPPCommandObject(directory, file, originalFilePath, compilerExecutable, arguments)

  companion object {
    internal fun expandMacros(json: CompDBJsonCommandObject, context: CompDBContext): CompDBJsonCommandObject {
      return CompDBJsonCommandObject(
        directory = expandInString(json.directory, context),
        file = expandInString(json.file, context),
        command = expandInString(json.command, context),
        arguments = json.arguments?.map { expandInString(it, context) }?.filterNotNull(),
        output = expandInString(json.output, context)
      )
    }

    internal fun createFomJson(json: CompDBJsonCommandObject, environment: CPPEnvironment?): CompDBModelResult {
      ProgressManager.checkCanceled()
      if (!json.validate()) {
        return MalformedJson()
      }

      // The directory is checked on disk only when an environment is present. Without one, any
      // non-empty path is accepted as it is.
      val directory = toLocalFile(environment, json.directory!!)
      if (environment != null && !directory.isDirectory) {
        return IncorrectDirectory(json.directory!!)
      }

      // The file is resolved with `directory` as its base. An empty resulting path is rejected
      // even when there is no environment.
      val file = toLocalFile(environment, json.file!!, directory)
      if (file.path.isEmpty() || (environment != null && !file.isFile)) {
        return IncorrectFile(json.file!!, json.directory!!)
      }


      // A `command` string takes priority over the `arguments` list. Either way, the first parsed
      // token becomes the compiler path and the remaining tokens become the arguments.
      val (compilerPath, compilerExecutableFile, args) =
        if (json.command != null) {
          val list = CidrSwitchBuilder.parseArgs(json.command!!, argsFormat(environment)).takeIf { it.isNotEmpty() }
                     ?: return NoCommand(json.file!!, json.directory!!, json.command!!)

          Triple(list.first(), toLocalExecutable(environment, list.first(), directory), list.drop(1))
        }
        else {
          CompDBLog.LOG.assertTrue(json.arguments != null)
          val argsFormat = argsFormat(environment)
          // Each list entry is parsed on its own. An entry that yields several tokens is joined
          // back with spaces so that it stays one argument, and an entry that yields none is
          // dropped.
          val list = json.arguments!!.filterNotNull()
          val first =
            list.firstOrNull()?.let { parseSingleArgument(it, argsFormat) } ?: return NoCompilerExecutable(json.file!!, json.directory!!)

          Triple(first, toLocalExecutable(environment, first, directory), list.drop(1).mapNotNull {
            parseSingleArgument(it, argsFormat)
          })
        }
      // With an environment, the compiler counts as found only if its path, mapped through
      // `toLocalPath`, is an existing file.
      if (compilerExecutableFile.path.isEmpty() || (environment != null && !File(environment.toLocalPath(compilerExecutableFile.path)).isFile))
        return CantFindCompilerExecutable(compilerPath)

      // `originalFilePath` keeps the raw `file` string from the JSON, not the resolved path.
      return SuccessCommandObject(CompDBModelCommandObject(directory, file, json.file!!, compilerExecutableFile, args, json.output))
    }

    private fun parseSingleArgument(arg: String, argFormat: CidrCompilerSwitches.Format) =
      CidrSwitchBuilder.parseArgs(arg, argFormat).takeIf { it.isNotEmpty() }?.joinToString(" ")
  }
}
