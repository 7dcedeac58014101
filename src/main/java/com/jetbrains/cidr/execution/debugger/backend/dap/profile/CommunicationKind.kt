/*
 * Transport to the debug adapter, written in settings as "stdio" or "tcp".
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CommunicationKind {
  @SerialName("stdio")
  STDIO,

  @SerialName("tcp")
  TCP
}
