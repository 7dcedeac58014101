/*
 * Holds the settings of a DAP debugger profile as a serializable data class. kotlinx.serialization
 * reads and writes the values, while the schemakenerator annotations supply descriptions, types
 * and bounds for a generated JSON schema.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.cidr.debugger.profiles.ExcludeFromJsonSchema
import io.github.smiley4.schemakenerator.core.annotations.Description
import io.github.smiley4.schemakenerator.core.annotations.Max
import io.github.smiley4.schemakenerator.core.annotations.Min
import io.github.smiley4.schemakenerator.core.annotations.Required
import io.github.smiley4.schemakenerator.core.annotations.Type
import kotlinx.serialization.Serializable

@Serializable
internal data class DapStateDto(
  @Description("Path to the DAP debugger executable")
  @Required
  val debuggerExecutable: String = "",

  @Description("DAP debugger arguments")
  val debuggerArguments: List<String> = emptyList(),

  @Description("DAP debugger working directory")
  val debuggerWorkingDir: String = "",

  @Description("DAP debugger environment")
  val debuggerEnv: Map<String, String> = linkedMapOf(),

  @Description("Whether the DAP debugger also gets the system environment variables")
  val passSystemEnv: Boolean = true,

  @Description("Parameters of the DAP launch request")
  @Type("object")
  @Required
  val launch: DapParameters? = null,

  @Description("Parameters of the DAP attach request")
  @Type("object")
  @Required
  val attach: DapParameters? = null,

  @Description("How the IDE talks to the DAP debugger")
  val communication: CommunicationKind = CommunicationKind.STDIO,

  @Description("TCP port of the DAP debugger. Used only when communication is tcp")
  @Min(1024)
  @Max(65535)
  val port: Int? = null,

  @ExcludeFromJsonSchema
  val toolchainDebuggerId: String? = null
)
