/*
 * Appends one custom-compiler line to the per-file compiler info text. It first reads the file's
 * compiler settings. It stops silently unless the compiler kind is CidrCustomCompilerKind and both
 * the executable and the switches are present. Otherwise it splits the raw switches and asks
 * CidrCustomCompilerService for a matching definition. The line shows that definition's
 * description, a not-found notice, or the error.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.openapi.components.service
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.ShowCompilerInfoForFile
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSplitArgs

// shows the selected custom compiler information
internal class ShowCustomCompilerInfoForFile : ShowCompilerInfoForFile() {
  override fun appendAdditionalCompilerInfo(builder: StringBuilder, context: ShowCompilerInfoForFile.Context) {
    val compilerSettings = context.configuration.getCompilerSettings(context.kind, context.file)
    if (compilerSettings.getCompilerKind() != CidrCustomCompilerKind) {
      return
    }
    val compilerExecutable = compilerSettings.getCompilerExecutable() ?: return
    val service: CidrCustomCompilerService = context.project.service<CidrCustomCompilerService>()

    val compilerSwitches = compilerSettings.getCompilerSwitches() ?: return
    val list = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)
    // Arguments are split with Windows rules only when running on Windows, so quoting is parsed
    // the way the platform's command line would parse it.
    val splitArgs = CompilerSplitArgs.parse(list, SystemInfo.isWindows)
    try {
      val definition = service.findDefinition(compilerExecutable.toPath(), context.kind, splitArgs)
      if (definition == null) {
        builder.append("Custom Compiler definition is not found in the yaml file. Please verify your matching records\n")
      }
      else {
        builder.append("Custom Compiler: ").append(definition.getDescription()).append("\n")
      }
    }
    catch (e: Throwable) {
      builder.append("Custom Compiler yaml file read error: ").append(e.javaClass.getSimpleName()).append(" ").append(e.getLocalizedMessage()).append(
        "\n")
    }
  }
}
