/*
 * Bridges an Apple device UI-test session to the native device framework through Objective-C
 * selector calls, with every call keyed by the session UUID rendered as an NSString. The
 * coordinator delegate is built with the listener, handed to the framework when the session
 * starts, and released when it ends.
 */
package com.jetbrains.cidr.execution.testing.xc

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.JBDeviceFramework
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AppleDeviceSessionListener
import java.util.UUID

class AppCodeXCUITestDeviceListener(
  project: Project,
  private val sessionIdentifier: UUID,
  environment: ExecutionEnvironment): AppleDeviceSessionListener {
  private val coordinator = AppCodeXCTestDebugOperationCoordinatorDelegate(project, environment)

  override fun didStart(target: AMDevice, pid: Long) {
    // When the coordinator has no Objective-C object, ID.NIL is passed so the selector still gets
    // four arguments.
    JBDeviceFramework.invoke("uiTestsSessionDidStart:device:pid:coordinatorDelegate:",
                             Foundation.nsString(sessionIdentifier.toString()), target.serialNumberNSString, pid,
                             coordinator.objcObject ?: ID.NIL)
  }

  override fun didEnd() {
    JBDeviceFramework.invoke("uiTestsSessionDidEnd:",
                             Foundation.nsString(sessionIdentifier.toString()))
    // Release happens only after the framework is told the session ended, so the delegate stays
    // alive for that call.
    coordinator.release()
  }
}
