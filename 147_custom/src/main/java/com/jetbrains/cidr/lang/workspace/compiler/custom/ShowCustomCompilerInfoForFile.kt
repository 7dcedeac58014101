/*
 * Adds a line about the custom defined compiler to the compiler info shown for a file. It returns
 * silently unless the file's compiler kind is the custom one and both the executable and the
 * switches are set. It then looks up the matching YAML definition through the project's service
 * and reports the definition's description, that none was found, or the read error.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.ShowCompilerInfoForFile
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSplitArgs

class ShowCustomCompilerInfoForFile : ShowCompilerInfoForFile() {
  override fun appendAdditionalCompilerInfo(builder: StringBuilder, context: Context) {
    val compilerSettings = context.configuration.getCompilerSettings(context.kind, context.file)

    if (compilerSettings.compilerKind != CidrCustomCompilerKind) {
      return
    }

    val compilerExecutable = compilerSettings.compilerExecutable ?: return
    val service = context.project.getService(CidrCustomCompilerService::class.java)

    val compilerSwitches = compilerSettings.compilerSwitches ?: return
    val list = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)
    // The raw switches are split into arguments, using Windows quoting rules only when running on
    // Windows.
    val splitArgs = CompilerSplitArgs.parse(list, SystemInfo.isWindows)

    // Any Throwable from the lookup is turned into one output line instead of ending the info
    // output.
    try {
      val definition = service.findDefinition(compilerExecutable.toPath(), context.kind, splitArgs)

      // A null result means no definition matched this executable, kind and arguments.
      if (definition == null) {
        builder.append("Yaml file for Custom Defined Compiler is not found\n")
      }
      else {
        builder.append("Custom Defined Compiler: " + definition.description + "\n")
      }
    }
    catch (e: Throwable) {
      builder.append("Custom Defined Compiler yaml file read error: " + e.javaClass.simpleName + " " + e.localizedMessage + "\n")
    }
  }
}
