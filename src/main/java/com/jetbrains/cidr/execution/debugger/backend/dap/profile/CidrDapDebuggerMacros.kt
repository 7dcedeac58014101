package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.ide.macro.Macro
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.cidr.execution.debugger.backend.dap.CidrDapBundle

/**
 * A `$Name$` placeholder of the DAP launch and attach templates. It expands to JSON text: a value that stands inside a
 * JSON string ([Executable][CidrDapExecutableMacro], [WorkingDir][CidrDapWorkingDirMacro]) is escaped for it, the others
 * give a whole JSON value (array, object or number). It has no value where the context lacks what it needs.
 */
abstract class CLionDapDebuggerMacro(private val macroName: String) : Macro() {
  override fun getName(): String = macroName

  override fun getDescription(): String = CidrDapBundle.message("dap.macro.description.${macroName.lowercase()}")

  override fun expand(dataContext: DataContext): String? = expandJson(dataContext)

  protected abstract fun expandJson(dataContext: DataContext): String?

  /** The text escaped as the inside of a JSON string, without the quotes. */
  protected fun escapedInJsonString(text: String): String = JsonPrimitive(text).toString().let { it.substring(1, it.length - 1) }
}

class CidrDapExecutableMacro : CLionDapDebuggerMacro("Executable") {
  override fun expandJson(dataContext: DataContext): String? =
    DAP_INFERIOR_COMMAND_LINE_KEY.getData(dataContext)?.exePath?.let(::escapedInJsonString)
}

class CidrDapWorkingDirMacro : CLionDapDebuggerMacro("WorkingDir") {
  override fun expandJson(dataContext: DataContext): String? =
    DAP_INFERIOR_COMMAND_LINE_KEY.getData(dataContext)?.workDirectory?.path?.let(::escapedInJsonString)
}

/** The program's arguments as a JSON array of strings. */
class CidrDapArgumentsMacro : CLionDapDebuggerMacro("Arguments") {
  override fun expandJson(dataContext: DataContext): String? {
    val commandLine = DAP_INFERIOR_COMMAND_LINE_KEY.getData(dataContext) ?: return null
    return JsonArray().apply { commandLine.parametersList.list.forEach { add(it) } }.toString()
  }
}

/** The program's environment variables as a JSON object. */
class CidrDapEnvironmentMacro : CLionDapDebuggerMacro("Environment") {
  override fun expandJson(dataContext: DataContext): String? {
    val commandLine = DAP_INFERIOR_COMMAND_LINE_KEY.getData(dataContext) ?: return null
    return JsonObject().apply { commandLine.environment.forEach { (name, value) -> addProperty(name, value) } }.toString()
  }
}

/** The program's environment variables as a JSON array of "NAME=value" strings. */
class CidrDapEnvironmentArrayMacro : CLionDapDebuggerMacro("EnvironmentArray") {
  override fun expandJson(dataContext: DataContext): String? {
    val commandLine = DAP_INFERIOR_COMMAND_LINE_KEY.getData(dataContext) ?: return null
    return JsonArray().apply { commandLine.environment.forEach { (name, value) -> add("$name=$value") } }.toString()
  }
}

/** The id of the process to attach to, as a JSON number. */
class CidrDapPidMacro : CLionDapDebuggerMacro("Pid") {
  override fun expandJson(dataContext: DataContext): String? = DAP_INFERIOR_PID_KEY.getData(dataContext)?.toString()
}

/** The TCP port the debugger listens on, as a JSON number. */
class CidrDapDebuggerPortMacro : CLionDapDebuggerMacro("DebuggerPort") {
  override fun expandJson(dataContext: DataContext): String? = DAP_DEBUGGER_PORT_KEY.getData(dataContext)?.toString()
}
