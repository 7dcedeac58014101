package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware

/** The menu of tool set kinds a new toolchain can be added for. */
class ToolchainActionGroup : DefaultActionGroup(), DumbAware

/** Adds a new toolchain of one tool set kind to the toolchains page. */
class AddToolchainAction(private val panel: CPPToolchainsPanel, private val toolSetKind: CPPToolSet.Kind)
  : com.intellij.openapi.actionSystem.AnAction(toolSetKind.displayName, null, toolSetKind.icon), DumbAware {
  override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {
    val toolchain = CPPToolchainsPanel.createTemplateToolchain()
    toolchain.toolSetKind = toolSetKind
    panel.addToolchain(toolchain, true)
  }
}
