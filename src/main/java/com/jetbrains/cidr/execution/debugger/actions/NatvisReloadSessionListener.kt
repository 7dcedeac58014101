/*
 * Forwards each newly created CIDR debug process to the project's NatvisReloadToolbarService,
 * which decides whether to track it for natvis reloading.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessListener

class NatvisReloadSessionListener : CidrDebugProcessListener {
  override fun processCreated(process: CidrDebugProcess, environment: ExecutionEnvironment?) {
    val project = process.project
    val service = NatvisReloadToolbarService.getInstance(project)
    service.cidrDebugProcessStarted(process)
  }
}
