/*
 * Dialog in which the user checks the targets a new file is added to, with an optional preview of
 * the focused row. Two graph properties, checked targets and focused target, are bound both ways
 * to a checkbox list. `AtomicBoolean` guards keep each update from echoing back into its source. A
 * focus change refreshes the preview. At start, `bestTarget` is both checked and focused.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.CheckBoxList
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.newFile.NewFileHandler
import com.jetbrains.cidr.cpp.actions.newFile.NewFileTarget
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComponent

class CMakeAddFileToProjectDialog<T : NewFileTarget>(
  project: Project,
  private val initialTargets: List<T>,
  private val bestTarget: T?,
  private val handler: NewFileHandler<T>,
  myTitle: String = CLionCMakeBundle.message("cmake.addFileToProject.dialog.title")
) : DialogWrapper(project) {

  private val propertyGraph = PropertyGraph("CMakeAddFileToProjectDialog.propertyGraph")

  /**
   * Public so the caller can read the checked targets. When set from the list, they follow list
   * order.
   */
  var selectedTargets: GraphProperty<List<T>> = propertyGraph.property(emptyList())
  /**
   * Null when no row is selected; it drives the preview.
   */
  private var focusedTarget: GraphProperty<T?> = propertyGraph.property(null)
  private var previewComponent: JComponent? = null

  init {
    title = myTitle
    // Registered before `init()`, which builds the panel and sets the focus to `bestTarget`, so
    // the preview already shows that target when the dialog opens.
    focusedTarget.afterChange {
      if (previewComponent != null) {
        handler.updatePreviewComponent(previewComponent!!, it)
      }
    }
    init()
  }

  override fun getDimensionServiceKey(): String = "com.jetbrains.cidr.cpp.cmake.actions.CMakeAddFileToProjectDialog"

  override fun getHelpId(): String = "com.jetbrains.cidr.cpp.cmake.actions.CMakeAddFileToProjectDialog"

  override fun createCenterPanel(): JComponent {
    // Created before the panel, so the focus listener can use it when `targetsList` sets the
    // initial focus.
    previewComponent = handler.createPreviewComponent()
    return panel {
      row {
        label(CLionCMakeBundle.message("cmake.addFileToProject.targets.label"))
      }
      row {
        targetsList(
          selectedTargets = selectedTargets,
          focusedTarget = focusedTarget
        ).align(AlignX.FILL)
      }

      if (previewComponent != null) {
        row {
          cell(previewComponent!!).align(Align.FILL)
        }.resizableRow()
      }
    }
  }

  private fun Row.targetsList(
    selectedTargets: GraphProperty<List<T>>,
    focusedTarget: GraphProperty<T?>
  ): Cell<CheckBoxList<T>> {
    val model = DefaultListModel<JCheckBox>()

    val list = object : CheckBoxList<T>(model) {}

    // Without this guard, a checkbox click would set the property, the property listener would
    // update the checkboxes, and that would fire the click listener again; `compareAndSet` skips
    // the nested call.
    val lockSelectedTargets = AtomicBoolean()
    selectedTargets.afterChange { selected ->
      if (lockSelectedTargets.compareAndSet(false, true)) {
        try {
          // Also unchecks items that are not in the list. For example, with items A, B, C and
          // selected = [B], only B ends up checked.
          for (i in 0 until list.itemsCount) {
            val target = list.getItemAt(i) ?: continue
            list.setItemSelected(target, target in selected)
          }
        }
        finally {
          lockSelectedTargets.set(false)
        }
      }
    }

    list.setCheckBoxListListener { _, _ ->
      if (lockSelectedTargets.compareAndSet(false, true)) {
        try {
          // Rebuilds the whole selection from every checkbox's state instead of applying just the
          // toggled item.
          val currentlySelected = mutableListOf<T>()
          for (i in 0 until list.itemsCount) {
            if (list.isItemSelected(i)) {
              val target = list.getItemAt(i)
              if (target != null) {
                currentlySelected.add(target)
              }
            }
          }
          selectedTargets.set(currentlySelected)
        }
        finally {
          lockSelectedTargets.set(false)
        }
      }
    }

    val lockFocusedTargets = AtomicBoolean()
    list.addListSelectionListener { _ ->
      if (lockFocusedTargets.compareAndSet(false, true)) {
        try {
          val selectedIndex = list.selectedIndex
          // An index of -1 means no row is selected, which maps to a null focus.
          focusedTarget.set(if (selectedIndex < 0) null else list.getItemAt(selectedIndex))
        }
        finally {
          lockFocusedTargets.set(false)
        }
      }
    }

    focusedTarget.afterChange { _ ->
      if (lockFocusedTargets.compareAndSet(false, true)) {
        try {
          // Matches by equality over every item, so if several items are equal, the last one ends
          // up selected.
          for (i in 0 until list.itemsCount) {
            val target = list.getItemAt(i) ?: continue
            if (target == focusedTarget.get()) {
              list.setSelectedIndex(i)
              list.ensureIndexIsVisible(i)
            }
          }
        }
        finally {
          lockFocusedTargets.set(false)
        }
      }
    }

    val scrollCell = scrollCell(list)
    // Items must be in the list before the property sets below, because the sync listeners only
    // touch existing items; labels come from `toString`.
    list.setItems(initialTargets) { it.toString() }
    // With no `bestTarget`, nothing starts checked or focused.
    if (bestTarget != null) {
      selectedTargets.set(listOf(bestTarget))
      focusedTarget.set(bestTarget)
    }
    return scrollCell
  }
}
