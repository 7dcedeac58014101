package com.jetbrains.cidr.cpp.execution.debugger.attach

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.ui.EmptyIcon
import com.intellij.xdebugger.attach.XAttachPresentationGroup
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import javax.swing.Icon

/** The attach list's group of native processes, each shown by its executable and ordered by id. */
object CLionAttachPresentationGroup : XAttachPresentationGroup<ProcessInfo> {
  override fun getOrder(): Int = 0

  override fun getGroupName(): String = CLionExecutionBundle.message("attach.native.group")

  override fun compare(o1: ProcessInfo, o2: ProcessInfo): Int = o1.pid.compareTo(o2.pid)

  override fun getItemDisplayText(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): String = info.executableDisplayName

  override fun getItemIcon(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): Icon = EmptyIcon.ICON_16

  override fun getProcessDisplayText(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): String =
    getItemDisplayText(project, info, dataHolder)

  override fun getProcessIcon(project: Project, info: ProcessInfo, dataHolder: UserDataHolder): Icon = getItemIcon(project, info, dataHolder)
}
