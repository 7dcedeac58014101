/*
 * A combo box for choosing an external tool as the build step of a run configuration, converting
 * between the selected tool and a CLionExternalToolConfiguration through the tool's action id. On
 * construction it selects the initial configuration and subscribes to project tool changes, so the
 * list is rebuilt whenever tools are added or removed. The inner combo box installs a validator
 * that flags a selected tool missing from the project tool manager, and validate() shows the same
 * message before throwing. dispose() has to run to close the message bus connection opened in
 * init.
 */
package com.jetbrains.cidr.cpp.execution.external.build.ui

import com.intellij.CommonBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.tools.BaseToolSelectComboBox
import com.intellij.tools.Tool
import com.intellij.tools.ToolSelectDialog
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalToolConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionProjectToolManager
import com.jetbrains.cidr.cpp.execution.external.build.ClionProjectToolManagerListener
import java.awt.event.ActionListener
import javax.swing.JComponent

class CLionExternalToolBuildComponent(
  private val myProject: Project,
  initial: CLionExternalConfiguration? = null
) : CLionExternalBuildComponent, Disposable {

  private val myComboBox = MyToolSelectComboBox()
  private val myConnection: MessageBusConnection

  init {
    if (initial != null) {
      // The assertion checks only that a non-null initial configuration is of tool type; null
      // skips the check and leaves the combo box with nothing selected.
      CPPLog.LOG.assertTrue(initial.type == CLionExternalConfiguration.Type.Tool && initial is CLionExternalToolConfiguration)
    }
    setConfiguration(initial)
    // This component owns the connection and closes it in dispose().
    myConnection = myProject.messageBus.connect()
    myConnection.subscribe(ClionProjectToolManagerListener.TOPIC, object : ClionProjectToolManagerListener {
      override fun toolsChanged() {
        // update is posted with invokeLater, so the model is rebuilt on the UI thread whatever
        // thread sent the notification.
        ApplicationManager.getApplication().invokeLater(this@CLionExternalToolBuildComponent::update)
      }
    })
  }

  override fun getConfiguration(): CLionExternalConfiguration? {
    // With no selection, or a tool whose action id is null, this returns null; otherwise each call
    // builds a new configuration from the id.
    return myComboBox.selectedTool?.actionId?.let {
      CLionExternalToolConfiguration(it, myProject)
    }
  }

  override fun setConfiguration(value: CLionExternalConfiguration?) {
    selectTool(value)
  }

  override fun createComponent(): JComponent {
    return myComboBox
  }

  override fun addConfiguredListener(listener: ActionListener) {
  }

  override fun update() {
    myComboBox.update()
  }

  @Throws(ConfigurationException::class)
  override fun validate() {
    myComboBox.validateComboBox()
  }

  private fun selectTool(configuration: CLionExternalConfiguration?): Tool? {
    // let is called without a safe call, so the id is passed on even when it is null, which
    // happens when the configuration or its tool is null.
    return (configuration as CLionExternalToolConfiguration?)?.tool?.actionId.let {
      myComboBox.selectTool(it)
    }
  }

  override fun dispose() {
    myConnection.disconnect()
  }

  inner class MyToolSelectComboBox : BaseToolSelectComboBox<Tool>() {
    init {
      // The outer component is the validator's parent disposable, so the validator is released
      // along with it.
      ComponentValidator(this@CLionExternalToolBuildComponent)
        .withValidator { componentValidator(validator()) }
        .withOutlineProvider(ComponentValidator.CWBB_PROVIDER)
        .installOn(this)
      // Any change of selection clears the shown error until the next validation.
      comboBox.addActionListener { ComponentValidator.getInstance(this).ifPresent { it.updateInfo(null) } }
    }

    private fun validator(): Boolean {
      // An empty selection counts as valid; only a selected tool the project tool manager no
      // longer contains is invalid.
      return selectedTool.let { it == null || toolManager.contains(it) }
    }

    private fun componentValidator(valid: Boolean): ValidationInfo? {
      if (!valid) {
        // This runs only when validation failed, which needs a selected tool, so the !! cannot
        // meet null.
        val toolName = selectedTool!!.name ?: CLionExecutionBundle.message("external.configurable.unnamed.target")
        return ValidationInfo(CLionExecutionBundle.message("external.configurable.invalidComboboxTool.tooltip", toolName), this)
      }
      return null
    }

    override fun getToolManager(): CLionProjectToolManager = CLionProjectToolManager.getInstance(myProject)

    override fun getToolSelectDialog(toolIdToSelect: String?): ToolSelectDialog =
      object : ToolSelectDialog(myProject, toolIdToSelect, MyToolsPanel(myProject)) {}

    fun update() {
      // The model is rebuilt from the current elements and keeps the previous selection, e.g.
      // after a tool is deleted it stays selected and the revalidation below marks it invalid.
      comboBox.model = CollectionComboBoxModel(comboBoxElements, selectedTool)
      ComponentValidator.getInstance(this).ifPresent { it.revalidate() }
      revalidate()
    }

    @Throws(ConfigurationException::class)
    fun validateComboBox() {
      // The inline message is updated before throwing, so the combo box outline and the thrown
      // error report the same tool.
      val valid = validator()
      ComponentValidator.getInstance(this).ifPresent { it.updateInfo(componentValidator(valid)) }
      if (!valid) {
        val toolName = selectedTool!!.name ?: CLionExecutionBundle.message("external.configurable.unnamed.target")
        throw CLionExternalConfigurationException(CLionExecutionBundle.message("external.configurable.invalidComboboxTool.configurationException", toolName),
                                                  CommonBundle.getErrorTitle(), this)
      }
    }
  }
}
