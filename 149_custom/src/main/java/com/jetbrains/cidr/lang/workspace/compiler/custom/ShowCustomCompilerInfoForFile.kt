/*
 * Adds custom compiler details to a file's compiler info text, but only when the file's compiler
 * kind is the custom one. It parses the raw compiler switches into arguments and asks the project
 * service for a definition matching the executable path, the kind and those arguments. It appends
 * the definition's description, a not-found notice, or the read error as one line.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.ShowCompilerInfoForFile
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSplitArgs

class ShowCustomCompilerInfoForFile : ShowCompilerInfoForFile() {
  override fun appendAdditionalCompilerInfo(builder: StringBuilder, context: Context) {
    val compilerSettings: OCCompilerSettings = context.configuration.getCompilerSettings(context.kind, context.file)
    if (compilerSettings.compilerKind == CidrCustomCompilerKind) {
      // A missing executable or missing switches returns early and appends nothing.
      val compilerExecutable = compilerSettings.compilerExecutable ?: return
      val service = context.project.getService(CidrCustomCompilerService::class.java)
      val compilerSwitches: CidrCompilerSwitches = compilerSettings.compilerSwitches ?: return
      val arguments = CompilerSplitArgs
        .parse(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW), SystemInfo.isWindows)

      // Any Throwable from looking up the yaml definition is caught and written into the output
      // instead of being thrown.
      try {
        val definition = service
          .findDefinition(compilerExecutable.toPath(), context.kind, arguments)
        if (definition == null) {
          builder.append("Custom Compiler definition is not found in the yaml file. Please verify your matching records\n")
        } else {
          builder.append("Custom Compiler: " + definition.description + "\n")
        }
      } catch (e: Throwable) {
        builder.append("Custom Compiler yaml file read error: " + e.javaClass.simpleName + " " + e.localizedMessage + "\n")
      }
    }
  }

}
