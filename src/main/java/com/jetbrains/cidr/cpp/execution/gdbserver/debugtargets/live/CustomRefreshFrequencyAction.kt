/*
 * Adds a menu entry that lets the user type a custom refresh period for the live watches table.
 * update checks the entry and shows the current interval only when no preset
 * RefreshFrequencyAction in the table's frequency group reports itself selected. actionPerformed
 * opens a popup with an integer field bound to the table's refreshIntervalMSec. Pressing Enter
 * closes the popup as OK, and the OK handler writes the value back only after validation passes,
 * then restarts refreshing.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.addKeyboardAction
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

internal class CustomRefreshFrequencyAction(private val table: LiveWatchesTreeTable) : DumbAwareAction(CLionExecutionBundle.messagePointer("livewatches.period.custom")) {

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    // The custom period is active when none of the preset periods is selected
    if (table.frequencyGroup.getChildren(e).all { !(it is RefreshFrequencyAction && it.isSelected(e)) }) {
      e.presentation.icon = AllIcons.Actions.Checked
      e.presentation.text = CLionExecutionBundle.message("livewatches.period.custom.set", table.refreshIntervalMSec)
    }
    else {
      e.presentation.icon = null
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Reads and writes the table's interval directly, so the field opens with the current value
    // and apply() stores straight into the table.
    val refreshPeriod = MutableProperty({ table.refreshIntervalMSec }, { table.refreshIntervalMSec = it })
    // lateinit because the Enter handler inside the panel needs the popup, and the popup can only
    // be built from the finished panel.
    lateinit var popup: JBPopup
    val popupPanel = panel {
      indent {
        row {
          // Values outside 1 to 100000, such as 0 or 200000, fail validation, so OK leaves the
          // interval unchanged.
          intTextField(1..100_000)
            .bindIntText(refreshPeriod)
            .focused()
            .align(AlignX.FILL)
            .gap(RightGap.SMALL)
            .applyToComponent {
              addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)) { popup.closeOk(null) }
            }
          label(CLionExecutionBundle.message("label.msec"))
        }
      }
    }
    popup = JBPopupFactory.getInstance()
      .createComponentPopupBuilder(popupPanel, null)
      .setFocusable(true).setRequestFocus(true)
      .setTitle(CLionExecutionBundle.message("popup.title.update.period"))
      .setCancelOnClickOutside(true)
      .setCancelOnOtherWindowOpen(true)
      .setCancelOnWindowDeactivation(true)
      .setMovable(true)
      .setOkHandler {
        // Returning early keeps an invalid entry from reaching the table.
        if (popupPanel.validateAll().isNotEmpty()) return@setOkHandler
        popupPanel.apply()
        // Passes true only when a refresh schedule is currently set, so the restart follows
        // whether refreshing was active.
        table.stopStartRefreshing(table.schedule.get() != null)
      }
      .setShowBorder(true)
      .createPopup()
    popup.show(JBPopupFactory.getInstance().guessBestPopupLocation(e.dataContext))
  }
}
