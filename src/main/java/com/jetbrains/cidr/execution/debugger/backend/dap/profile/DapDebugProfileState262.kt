/*
 * Holds a DAP debug profile's persisted settings as BaseState delegated properties, which the
 * state tracks for saving.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.openapi.components.BaseState

class DapDebugProfileState262 : BaseState() {
    var debuggerExecutable: String? by string()
    var debuggerArguments: String? by string()
    var launchParameters: String? by string()
    var attachParameters: String? by string()
    /**
     * Falls back to STDIO when nothing was stored.
     */
    var communication: CommunicationKind by enum(CommunicationKind.STDIO)
    var port: String? by string()
    var toolchainDebuggerId: String? by string()
}
