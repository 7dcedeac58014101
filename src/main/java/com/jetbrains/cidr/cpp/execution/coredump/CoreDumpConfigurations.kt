package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.Executor
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.impl.RunDialog
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import javax.swing.JList

/**
 * The project's stored core dump run configurations.
 */
internal fun getCoreDumpRunConfigurations(project: Project): List<RunnerAndConfigurationSettings> =
  RunManager.getInstance(project).allSettings.filter { it.configuration is CidrCoreDumpRunConfiguration }

/**
 * Makes a new core dump configuration, lets the user fill it in, then stores, selects and runs it with [executor];
 * nothing is stored when the user cancels the dialog.
 */
internal fun createAndRunNewCoreDumpConfiguration(project: Project, executor: Executor, dataContext: DataContext) {
  val runManager = RunManager.getInstance(project)
  val type = ConfigurationTypeUtil.findConfigurationType(CidrCoreDumpRunConfigurationType::class.java)
  val configuration = type.createTemplateConfiguration(project)
  configuration.setName(RunManager.suggestUniqueName(type.displayName, runManager.allSettings.map { it.name }))
  val settings = runManager.createConfiguration(configuration, type)
  if (!RunDialog.editConfiguration(project, settings, CLionExecutionBundle.message("coredump.new.configuration.title"), executor)) return
  runManager.addConfiguration(settings)
  runManager.selectedConfiguration = settings
  ProgramRunnerUtil.executeConfiguration(settings, executor)
}

/**
 * A popup listing the project's core dump configurations and a last entry for a new one; the chosen configuration
 * runs with [executor].
 */
internal class ChooseCoreDumpPopup(private val project: Project, private val executor: Executor, private val dataContext: DataContext) {
  fun show() {
    val configurations = getCoreDumpRunConfigurations(project)
    val newItem = CLionExecutionBundle.message("coredump.new.configuration.item")
    val list = JList((configurations.map { it.name } + newItem).toTypedArray())
    JBPopupFactory.getInstance().createListPopupBuilder(list)
      .setTitle(CLionExecutionBundle.message("coredump.choose.configuration.title"))
      .setItemChoosenCallback {
        val index = list.selectedIndex
        when {
          index < 0 -> Unit
          index < configurations.size -> ProgramRunnerUtil.executeConfiguration(configurations[index], executor)
          else -> createAndRunNewCoreDumpConfiguration(project, executor, dataContext)
        }
      }
      .createPopup()
      .showInBestPositionFor(dataContext)
  }
}
