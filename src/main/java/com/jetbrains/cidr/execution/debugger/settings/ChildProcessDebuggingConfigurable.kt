/*
 * Builds the child-process debugging settings page as a Kotlin UI DSL panel. Its two checkboxes
 * are bound to the flags in the shared CidrDebuggerSettings object's child-process settings. The
 * binding lambdas read those flags when the panel is reset and write them back when it is applied,
 * so the page keeps no copy of its own. The indented group, which holds the auto-attach checkbox
 * and an explanatory hyperlink label, is enabled only while the first checkbox is selected.
 */
package com.jetbrains.cidr.execution.debugger.settings

import com.intellij.openapi.options.DslConfigurableBase
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import javax.swing.JCheckBox

class ChildProcessDebuggingConfigurable(private val debuggingSettings: CidrDebuggerSettings) : DslConfigurableBase(),
                                                                                               SearchableConfigurable {

  private lateinit var panel: DialogPanel
  /**
   * This must be assigned before enabledIf is reached, because its selected predicate drives the
   * enabled state of the indented group below.
   */
  private lateinit var useChildProcessDebugging: Cell<JCheckBox>
  private lateinit var automaticAttachToChildProcesses: Cell<JCheckBox>

  override fun createPanel(): DialogPanel {

    panel = panel {
      row {
        useChildProcessDebugging = checkBox(CidrDebuggerBundle.message("debug.settings.childProcessDebugging.useChildProcessDebugging.label"))
          .bindSelected(
            { debuggingSettings.childProcessDebuggingSettings.useChildProcessDebugging },
            { debuggingSettings.childProcessDebuggingSettings.useChildProcessDebugging = it }
          )
          .align(AlignY.TOP)
          .align(AlignX.LEFT)
      }

      // Everything in this indent block follows the first checkbox's live selection, not the
      // stored flag.
      indent {
        rowsRange {
          row {
            automaticAttachToChildProcesses =
              checkBox(CidrDebuggerBundle.message("debug.settings.childProcessDebugging.automaticallyAttach.label"))
                .bindSelected(
                  {
                    // The box shows as checked only when both flags are true. For example, with
                    // use off and auto-attach on, it appears unchecked.
                    debuggingSettings.childProcessDebuggingSettings.enableAutoAttachToCreatedChildProcesses &&
                    debuggingSettings.childProcessDebuggingSettings.useChildProcessDebugging
                  },
                  { debuggingSettings.childProcessDebuggingSettings.enableAutoAttachToCreatedChildProcesses = it }
                )
                .align(AlignY.TOP)
                .align(AlignX.LEFT)

          }
        }

        row {
          cell(HyperlinkLabel().apply {
            setTextWithHyperlink(CidrDebuggerBundle.message("debug.settings.childProcessDebugging.automaticallyAttach.comment"))
          })
        }

      }.enabledIf(useChildProcessDebugging.selected)
    }
    return panel
  }

  override fun getId(): String {
    return "CIDR.Debugger.ChildProcessDebuggingSettings"
  }

  override fun getDisplayName(): String? {
    return CidrDebuggerBundle.message("debug.settings.childProcessDebugging.panel.title")
  }

  /**
   * Help topic key opened from this page's help action.
   */
  override fun getHelpTopic(): String = "reference.idesettings.debugger.cidr.child_process_debugging"

}
