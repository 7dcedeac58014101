/*
 * Holds the outcome of parsing a command: either a success carrying a CPPCommandObject with a
 * fixed bundle message, or a failure with a message and an optional cause. A failure builds its
 * user-facing description from that message and the root cause's message.
 */
package com.jetbrains.cidr.cpp.project.command

import com.intellij.util.ExceptionUtil
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import org.jetbrains.annotations.Nls

sealed class CPPCommandParserResult(@Nls val message: String) {

  override fun toString(): String = javaClass.name + "($message)"

  data class SuccessCommandObject(val commandObject: CPPCommandObject) :
    CPPCommandParserResult(CLionExecutionBundle.message("command.object.success.message"))

  open class CPPCommandParserFailure
  /**
   * @param message the main error message
   * @param cause the exception that caused the failure; may be null
   */
  (@Nls message: String,
   val cause: Throwable? = null
  ) : CPPCommandParserResult(message) {
    @get:Nls
    internal open val details: String? get() = cause?.let { ExceptionUtil.getRootCause(it)?.message }

    @Nls
    fun getDescription(): String {
      val details = details
      // For example, the message "Bad flag" with root-cause text "x" gives "Bad flag:\nx", and
      // with no details only "Bad flag" is returned.
      return message + if (details != null) ":\n$details" else ""
    }
  }
}
