/*
 * Holds the two child-process debugging flags, both off by default, which the IntelliJ XML
 * serializer stores under the tag and option names shown.
 */
package com.jetbrains.cidr.execution.debugger.settings

import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Tag

@Tag("child-process-debugging-settings")
class ChildProcessDebuggingSettings {
  @get:OptionTag("USE-CHILD-PROCESS-DEBUGGING")
  var useChildProcessDebugging: Boolean = false

  @get:OptionTag("ENABLE-AUTO-ATTACH-TO-CREATED-CHILD-PROCESSES")
  var enableAutoAttachToCreatedChildProcesses: Boolean = false
}
