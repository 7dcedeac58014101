/*
 * Expands IDE macros inside DAP launch and attach JSON templates. expandDapMacros first strips the
 * quotes around the references in QUOTED_JSON_MACRO_REFS. It then packs the inferior command line,
 * pid and port into one data context under the three DataKeys. Finally it hands the text to
 * MacroManager with the launch, attach and port macros, and each macro reads its value from that
 * shared context.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.macro.MacroManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.util.text.StringUtil

val DAP_INFERIOR_COMMAND_LINE_KEY = DataKey.create<GeneralCommandLine>("clion.dap.debugger.inferiorCmd")
val DAP_INFERIOR_PID_KEY = DataKey.create<Int>("clion.dap.debugger.inferiorPid")
val DAP_DEBUGGER_PORT_KEY  = DataKey.create<Int>("clion.dap.debugger.port")

val DAP_LAUNCH_MACROS: List<CLionDapDebuggerMacro> = listOf(
  CidrDapExecutableMacro(), CidrDapWorkingDirMacro(), CidrDapArgumentsMacro(), CidrDapEnvironmentMacro(),
  CidrDapEnvironmentArrayMacro())

val DAP_ATTACH_MACROS: List<CLionDapDebuggerMacro> = listOf(
  CidrDapPidMacro())

fun expandDapMacros(s: String, inferiorCmd: GeneralCommandLine? = null, pid: Int? = null,
                    port : Int? = null): String {
  /*
    Macros like "Environment" may be surrounded with quotes in the template JSON.
    Remove these quotes prior to expansion.
  */
  val unquoted = unquoteQuotedJsonMacros(s)
  val dataContext = createDapMacroDataContext(inferiorCmd, pid, port)
  return MacroManager.expandMacros(unquoted, DAP_LAUNCH_MACROS + DAP_ATTACH_MACROS + CidrDapDebuggerPortMacro()) { macro, occurence -> macro.expandOccurence(dataContext, occurence) }
}

fun unquoteQuotedJsonMacros(s: String): String {
  var replaced = s
  for (macroRef in QUOTED_JSON_MACRO_REFS) {
    // Each exact quoted occurrence is replaced, so {"pid": "$Pid$"} becomes {"pid": $Pid$} and the
    // expanded value sits in the JSON unquoted; forms with spaces or single quotes are left as
    // they are.
    replaced = StringUtil.replace(replaced, "\"$macroRef\"", macroRef)
  }
  return replaced
}

fun createDapMacroDataContext(inferiorCmd: GeneralCommandLine?, pid: Int?, port : Int? = null): DataContext {
  return SimpleDataContext.builder()
      .add(DAP_INFERIOR_COMMAND_LINE_KEY, inferiorCmd)
      .add(DAP_INFERIOR_PID_KEY, pid)
      .add(DAP_DEBUGGER_PORT_KEY, port)
      .build()
}

/**
 * Builds the $Name$ form that MacroManager matches; for example, "Pid" gives $Pid$.
 */
fun macroReference(name: String): String {
  return  "$" + name + "$"
}

val  QUOTED_JSON_MACRO_REFS = listOf(
    macroReference("Arguments"),
    macroReference("Environment"),
    macroReference("EnvironmentArray"),
    macroReference("Pid"),
    macroReference("DebuggerPort")
)
