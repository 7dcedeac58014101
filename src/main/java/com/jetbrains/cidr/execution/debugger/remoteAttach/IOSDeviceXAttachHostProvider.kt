/*
 * Supplies the attach dialog with one IOSDeviceHost for each device AMDeviceManager currently
 * knows. Those hosts are grouped and presented by IOSDeviceHostPresentationGroup.
 */
package com.jetbrains.cidr.execution.debugger.remoteAttach

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.attach.XAttachHostProvider
import com.intellij.xdebugger.attach.XAttachPresentationGroup
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager

class IOSDeviceXAttachHostProvider : XAttachHostProvider<IOSDeviceHost> {
  override fun getPresentationGroup(): XAttachPresentationGroup<IOSDeviceHost> {
    return IOSDeviceHostPresentationGroup
  }

  override fun getAvailableHosts(project: Project?): List<IOSDeviceHost> {
    // The project is not used. A new wrapper is created for each device on every call.
    return AMDeviceManager.getInstance().devices.map { device -> IOSDeviceHost(device) }
  }

}
