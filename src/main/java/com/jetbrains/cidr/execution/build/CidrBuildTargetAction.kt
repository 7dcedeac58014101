/*
 * Concrete incremental build action with the compile icon. Its label names the selected run
 * configuration, or falls back to the plain build text when none is selected.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.PlatformUtils
import com.jetbrains.cidr.CidrExecutionBundle

import javax.swing.Icon

import kotlin.jvm.JvmField

class CidrBuildTargetAction :
  CidrAbstractBuildTargetAction(
    true,
    CidrExecutionBundle.message("task.execution.build"),
    null,
    ICON
  ) {

  override fun buildText(configuration: RunConfiguration?): String =
    if (configuration != null) {
      // Outside AppCode, names longer than MAX_CONFIGURATION_NAME_LENGTH (23) are shortened with
      // an ellipsis, while AppCode shows the full name.
      val name =
        if (PlatformUtils.isAppCode()) configuration.name
        else StringUtil.shortenPathWithEllipsis(configuration.name, MAX_CONFIGURATION_NAME_LENGTH)
      CidrExecutionBundle.message("task.execution.build.0", name)
    } else CidrExecutionBundle.message("task.execution.build")

  companion object {
    @JvmField val ICON: Icon = AllIcons.Actions.Compile
    const val MAX_CONFIGURATION_NAME_LENGTH = 23
  }
}
