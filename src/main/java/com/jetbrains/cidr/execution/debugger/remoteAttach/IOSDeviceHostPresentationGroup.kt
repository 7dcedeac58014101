/*
 * Controls how iOS device hosts appear in the attach dialog. They form one group with a localized
 * title and order 0. Hosts are sorted by device name, shown by that name, and each gets the same
 * blank 16-pixel icon.
 */
package com.jetbrains.cidr.execution.debugger.remoteAttach

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.ui.EmptyIcon
import com.intellij.xdebugger.attach.XAttachHostPresentationGroup
import com.jetbrains.cidr.AppCodeBundle
import javax.swing.Icon

object IOSDeviceHostPresentationGroup : XAttachHostPresentationGroup<IOSDeviceHost> {
  override fun getOrder(): Int = 0

  override fun getGroupName(): String = AppCodeBundle.message("debug.remoteAttach.remoteHostGroupTitle")

  /**
   * String.compareTo makes the order case-sensitive by character code. Unnamed devices sort under
   * the placeholder text from deviceName.
   */
  override fun compare(o1: IOSDeviceHost, o2: IOSDeviceHost): Int {
    return o1.deviceName.compareTo(o2.deviceName)
  }

  override fun getProcessDisplayText(project: Project, host: IOSDeviceHost, dataHolder: UserDataHolder): String {
    TODO("deprecated method, should not be invoked")
  }

  override fun getItemDisplayText(project: Project, info: IOSDeviceHost, dataHolder: UserDataHolder): String {
    return info.deviceName
  }

  override fun getProcessIcon(project: Project, info: IOSDeviceHost, dataHolder: UserDataHolder): Icon {
    TODO("deprecated method, should not be invoked")
  }

  /**
   * Every device row gets the same blank 16x16 icon, so no device-specific image is shown.
   */
  override fun getItemIcon(project: Project, info: IOSDeviceHost, dataHolder: UserDataHolder): Icon {
    return EmptyIcon.ICON_16
  }
}
