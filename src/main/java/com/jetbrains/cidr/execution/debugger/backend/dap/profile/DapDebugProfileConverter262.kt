/*
 * Migrates a saved "dap" debug profile from the older XML layout to the current serialized form.
 * convert fills a DapDebugProfileState262 from the XML and copies its fields into a fresh
 * DapDebugProfileState. It passes the launch and attach JSON through addMacroQuotes and serializes
 * the result with DapSerializer. Fields the old state lacks, such as the working directory and
 * environment, keep their defaults.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.cidr.debugger.profiles.CidrDebugProfileConverter262
import com.intellij.cidr.debugger.profiles.CidrDebugProfileConverter262.ConversionResult
import com.intellij.cidr.debugger.profiles.CidrDebugProfileSerializer
import com.intellij.util.xmlb.XmlSerializer
import org.jdom.Element

class DapDebugProfileConverter262: CidrDebugProfileConverter262 {
  override fun getDebugProfileType(): String = "dap"

  override fun convert(oldSettings: Element?): ConversionResult {
    val state262 = DapDebugProfileState262()
    // With null settings, conversion proceeds from the old state's defaults.
    if (oldSettings != null) {
      XmlSerializer.deserializeInto(state262, oldSettings)
    }

    val newState = DapDebugProfileState()
    newState.debuggerExecutable = state262.debuggerExecutable
    newState.debuggerArguments = state262.debuggerArguments
    newState.launchParameters = addMacroQuotes(state262.launchParameters)
    newState.attachParameters = addMacroQuotes(state262.attachParameters)
    newState.communication = state262.communication
    newState.port = state262.port
    newState.toolchainDebuggerId = state262.toolchainDebuggerId

    return ConversionResult.Success(DapSerializer.serialize(newState))
  }
}
