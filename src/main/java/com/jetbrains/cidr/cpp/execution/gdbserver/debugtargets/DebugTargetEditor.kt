/*
 * Builds the editor for one debug target run configuration: a name field above three tabbed panels
 * (debugger, gdbserver, target), plus a label that shows the first validation error from the tabs.
 * Each tab's validators call showDiagnostics, which updates hasProblems and the label and then
 * refreshes the selected node in the owning configurable's tree. The owner drives apply, validate
 * and isModified, each of which walks the name panel and all three tabs. Name uniqueness is
 * checked against currentName of every editor the configurable holds.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.icons.AllIcons
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ValidationInfoBuilder
import com.jetbrains.cidr.cpp.CLionExecutionBundle.message
import javax.swing.JLabel
import javax.swing.tree.TreeNode

class DebugTargetEditor(
  private val debugTargetConfigurable: NamedDebugTargetConfigurable,
  val config: RunnerAndConfigurationSettings,
  val newItem: Boolean,
) {
  /**
   * Receives the raw, untrimmed text on every name edit; it does nothing until the owner assigns
   * it.
   */
  var nameChanged: (String) -> Unit = {}

  private val gdbPanel: DialogPanel
  private val gdbServerPanel: DialogPanel
  private val gdbTargetPanel: DialogPanel

  val component: DialogPanel

  private var nameField: JBTextField? = null
  private var diagnosticsLabel: JLabel? = null

  /**
   * Set only by showDiagnostics: true when any tab reports a validation result, false when none
   * do.
   */
  internal var hasProblems = false

  init {
    // The configuration must be DebugTargetParameters; the cast throws otherwise.
    val configuration = config.configuration as DebugTargetParameters

    gdbPanel = createGdbTab(debugTargetConfigurable.project, configuration) { showDiagnostics() }
      .apply {
        registerValidators(debugTargetConfigurable.disposable) { showDiagnostics() }
      }
    gdbServerPanel = createGdbServerTab(
      debugTargetConfigurable.project,
      debugTargetConfigurable.disposable,
      configuration,
      this::showDiagnostics
    )
      .apply {
        registerValidators(debugTargetConfigurable.disposable) { showDiagnostics() }
      }
    gdbTargetPanel = createTargetTab(configuration) { showDiagnostics() }
      .apply {
        registerValidators(debugTargetConfigurable.disposable) { showDiagnostics() }
      }

    component = panel {
      row {
        textField()
          .label(message("debug.targets.configurable.label.name"))
          .align(Align.FILL)
          .bindText({ config.name }, { config.name = it.trim() }).apply {
            fun ValidationInfoBuilder.validateName(field: JBTextField): ValidationInfo? {
              val name = field.text.trim()
              return when {
                name.isEmpty() -> error(message("debug.targets.configurable.message.empty.name"))
                // The threshold is more than one because this editor's own name is also in the
                // list; two editors both named "a" give a count of 2 and raise the error.
                debugTargetConfigurable.editors.filter { it.currentName() == name }.count() > 1 -> error(
                  message("debug.targets.configurable.message.name.already.taken", name)
                )

                else -> null
              }
            }
            validationOnInput { validateName(it) }
            validationOnApply { validateName(it) }
            onChanged { nameField ->
              nameChanged(nameField.text)
            }
            // Kept so currentName can read the live, unapplied text that other editors compare
            // against.
            nameField = component
          }
      }

      row {
        cell(JBTabbedPane().apply {
          addTab(message("debug.targets.configurable.tab.debugger"), gdbPanel)
          addTab(message("debug.targets.configurable.tab.gdbserver"), gdbServerPanel)
          addTab(message("debug.targets.configurable.tab.target"), gdbTargetPanel)
        }).align(Align.FILL)
      }.resizableRow()

      // Label showing the first validation error of the tabs
      row {
        // Starts empty; showDiagnostics sets its text and toggles its visibility.
        label("").applyToComponent {
          diagnosticsLabel = this
          icon = AllIcons.General.Error
        }
      }
    }

    // No callback is passed here, so name errors appear at the field but never in the diagnostics
    // label.
    component.registerValidators(debugTargetConfigurable.disposable)

    // Runs after diagnosticsLabel is assigned, because showDiagnostics dereferences it with !! and
    // the tab panels were built before it existed.
    gdbPanel.validateAll()
    gdbServerPanel.validateAll()
    gdbTargetPanel.validateAll()
    component.validateAll()
  }

  private fun showDiagnostics() {
    fun setErrorVisibility(info: ValidationInfo?) {
      if (info == null) {
        hasProblems = false
        diagnosticsLabel!!.isVisible = false
      }
      else {
        hasProblems = true
        diagnosticsLabel!!.isVisible = true
        diagnosticsLabel!!.text = info.message
      }
    }

    // Only the three tabs are checked. The first result in tab order (debugger, gdbserver, target)
    // is the one shown.
    val validationErrors = listOf(
      gdbPanel.validateAll(),
      gdbServerPanel.validateAll(),
      gdbTargetPanel.validateAll()
    ).flatten()
    setErrorVisibility(validationErrors.firstOrNull())
    ((debugTargetConfigurable.tree.selectionPath?.lastPathComponent) as? TreeNode)?.let {
      debugTargetConfigurable.treeModel.nodeChanged(it)
    }
  }

  fun apply() {
    // Writes the trimmed name into config before the tabs apply their own fields.
    component.apply()
    gdbPanel.apply()
    gdbServerPanel.apply()
    gdbTargetPanel.apply()
  }

  @Throws(ConfigurationException::class)
  fun validate() {
    // Unlike showDiagnostics, this also includes the name panel. Only results with okEnabled false
    // fail, so warnings pass, and the first failing message becomes the exception.
    val diagnostic = component.validateAll().toMutableList()
    diagnostic.addAll(gdbPanel.validateAll())
    diagnostic.addAll(gdbServerPanel.validateAll())
    diagnostic.addAll(gdbTargetPanel.validateAll())
    diagnostic
      .firstOrNull { !it.okEnabled }
      ?.let { throw ConfigurationException(it.message) }
  }

  fun isModified(): Boolean {
    // A new item always counts as modified, so it is saved even if left untouched.
    return newItem
      || component.isModified()
      || gdbPanel.isModified()
      || gdbServerPanel.isModified()
      || gdbTargetPanel.isModified()
  }

  fun currentName(): String {
    // Returns an empty string until the name field has been built.
    return nameField?.text?.trim() ?: ""
  }
}
