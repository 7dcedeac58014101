package com.jetbrains.cidr.execution.appExtensions

import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import org.jetbrains.annotations.NonNls

/**
 * Specifies how the main executable and extension should be run.
 */
enum class ApplicationExtensionDebugMode(@NonNls val stringValue: String) {
  UNHOSTED("unhosted") {
    // Unhosted mode asks for no particular process, so 0 is returned whatever the host PID is.
    override fun getRequestedPID(hostAppPid: Int): Int {
      return 0
    }
  },
  HOSTED("hosted") {
    override fun getRequestedPID(hostAppPid: Int): Int {
      return hostAppPid
    }
  },
  SYSTEM("system") {
    override fun getRequestedPID(hostAppPid: Int): Int {
      // System mode returns -1 instead of a real process ID.
      return -1
    }
  };

  /**
   * hostAppPid: Process ID of the host app
   *
   * Returns the requested PID for this mode:
   * unhosted: 0
   * hosted:   hostAppPid
   * system:   -1
   */
  abstract fun getRequestedPID(hostAppPid: Int): Int

  /**
   * The Objective-C side receives only stringValue, so those strings must stay in step with what
   * modeWithStringValue: accepts.
   */
  fun toObjcObject(): ID {
    val debugMode = Foundation.invoke(
      "AppCodeApplicationExtensionDebugMode",
      "modeWithStringValue:",
      Foundation.nsString(stringValue)
    )
    return debugMode
  }

  companion object {
    val DEFAULT: ApplicationExtensionDebugMode = UNHOSTED

    /**
     * Matching ignores case, so "Hosted" parses to HOSTED; unknown strings give null, not DEFAULT.
     */
    fun parse(@NonNls stringValue: String): ApplicationExtensionDebugMode? {
      return values().firstOrNull { StringUtil.equalsIgnoreCase(it.stringValue, stringValue) }
    }
  }
}
