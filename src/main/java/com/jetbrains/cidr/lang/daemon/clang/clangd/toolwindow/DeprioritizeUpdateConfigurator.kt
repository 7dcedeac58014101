/*
 * Wires the Deprioritize update checkbox: when applyToComponent passes in the JBCheckBox, invoke
 * adds a DeprioritizeUpdateListener, which also receives the checkbox so it can hand it to the
 * completion consumer.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.InnerCell

internal class DeprioritizeUpdateConfigurator(
  private val cell: InnerCell,
  private val panel: ClangdIndexerPanel,
  private val project: Project,
  private val appConsoleView: ConsoleView
) : (JBCheckBox) -> Unit {
  override fun invoke(checkBox: JBCheckBox) {
    checkBox.addActionListener(DeprioritizeUpdateListener(checkBox, cell, panel, project, appConsoleView))
  }
}
