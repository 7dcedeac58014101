package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.openapi.components.BaseState

class DapDebugProfileState : BaseState() {

  var debuggerExecutable: String? by string(null)

  var debuggerArguments: String? by string(null)

  var debuggerWorkingDir: String? by string(null)

  /**
   * A linked map keeps entries in insertion order.
   */
  var debuggerEnv: MutableMap<String, String> by linkedMap()

  // true if SystemEnvs are taken into account
  // if false - only debuggerEnv will be used
  var passSystemEnv: Boolean by property(true)

  var launchParameters: String? by string(null)

  var attachParameters: String? by string(null)

  /**
   * Defaults to STDIO. The TCP mode also uses the port stored below.
   */
  var communication: CommunicationKind by enum(CommunicationKind.STDIO)

  /**
   * The port is stored as text, not as a number.
   */
  var port: String? by string()

  var toolchainDebuggerId: String? by string()
}
