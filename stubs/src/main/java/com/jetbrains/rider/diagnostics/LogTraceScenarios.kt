// Stand-in for the host's rider LogTraceScenarios: the host's own predefined trace scenarios.
package com.jetbrains.rider.diagnostics

import com.jetbrains.rd.platform.diagnostics.LogTraceScenario

object LogTraceScenarios {
  object Debugger : LogTraceScenario()
}
