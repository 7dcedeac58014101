/*
 * Shows a dialog where the user ticks the targets a new file should join, with a preview and an
 * optional new-target panel supplied by the NewFileHandler. Two graph properties, selectedTargets
 * and focusedTarget, mirror the list's check boxes and its row selection through paired listeners.
 * Each pair shares an AtomicBoolean so that an update from one side does not echo back. The
 * handler's new-target listener refreshes the preview, and each target it adds is appended to the
 * list already checked and focused. The component fields stay null until createCenterPanel runs.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.CheckBoxList
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.AnActionLink
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.newFile.NewFileHandler
import com.jetbrains.cidr.cpp.cmake.actions.newFile.NewFileTarget
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.Nls.Capitalization.Title
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.DefaultListModel
import javax.swing.JComponent

class CMakeAddFileToProjectDialog<T : NewFileTarget>(
    project: Project,
    private val initialTargets: List<T>,
    private val bestTarget: T?,
    private val handler: NewFileHandler<T>,
    myTitle: @Nls(capitalization = Title) String,
) : DialogWrapper(project) {

    private val propertyGraph = PropertyGraph("CMakeAddFileToProjectDialog.propertyGraph")

    var selectedTargets: GraphProperty<List<T>> = propertyGraph.property(emptyList())
    private var focusedTarget: GraphProperty<T?> = propertyGraph.property(null)

    private var previewComponent: JComponent? = null
    private var newTargetComponent: JComponent? = null
    private var addNewTargetLink: ActionLink? = null

    init {
        title = myTitle

        // This is registered before init(), and it has no effect until createCenterPanel has
        // assigned previewComponent.
        focusedTarget.afterChange { target ->
            previewComponent?.let { handler.updatePreviewComponent(it, target) }
        }

        init()
    }

    override fun getDimensionServiceKey(): String =
        "com.jetbrains.cidr.cpp.cmake.actions.CMakeAddFileToProjectDialog"

    override fun getHelpId(): String =
        "com.jetbrains.cidr.cpp.cmake.actions.CMakeAddFileToProjectDialog"

    override fun createCenterPanel(): JComponent {
        previewComponent = handler.createPreviewComponent()
        newTargetComponent = handler.createNewTargetComponent(disposable)

        newTargetComponent?.let {
            // The link and the new-target panel swap visibility. Clicking the link shows the panel
            // and hides the link, and added() below reverses this. The panel starts hidden.
            addNewTargetLink = AnActionLink(
                CLionCMakeBundle.message("cmake.addFileToProject.newTargets.action.label"),
                object : AnAction() {
                    override fun actionPerformed(e: AnActionEvent) {
                        newTargetComponent!!.isVisible = true
                        addNewTargetLink!!.isVisible = false
                    }
                })
            it.isVisible = false
        }

        return panel {
            row {
                label(CLionCMakeBundle.message("cmake.addFileToProject.targets.label"))
                addNewTargetLink?.let(this::cell)
            }

            newTargetComponent?.let { row { cell(it).align(Align.FILL) } }

            row {
                targetsList(this, selectedTargets, focusedTarget)
                    .align(AlignX.FILL)
            }
            previewComponent?.let { row { cell(it).align(Align.FILL) }.resizableRow() }
        }
    }

    private fun targetsList(
        row: Row,
        selectedTargets: GraphProperty<List<T>>,
        focusedTarget: GraphProperty<T?>
    ): Cell<CheckBoxList<T>> {

        val model: DefaultListModel<T> = DefaultListModel()
        val list = object : CheckBoxList<T>(model) {
            // Shows each target's additionalInfo beside its name, or an empty string when the item
            // or its info is null.
            override fun getSecondaryText(index: Int): String =
                getItemAt(index)?.additionalInfo ?: ""
        }

        // Sync 'selectedTargets' <-> JList check state
        val lockSelectedTargets = AtomicBoolean()
        // Rebuilds selectedTargets from the checked rows in list order. The lock keeps the
        // afterChange handler below from writing the value back into the list while the property
        // is being set.
        val updateSelectedTargets = { lockSelectedTargets: AtomicBoolean ->
            if (lockSelectedTargets.compareAndSet(false, true)) {
                try {
                    selectedTargets.set(buildList {
                        for (i in 0 until list.itemsCount) {
                            if (list.isItemSelected(i)) {
                                list.getItemAt(i)?.let(this::add)
                            }
                        }
                    })
                } finally {
                    lockSelectedTargets.set(false)
                }
            }
        }
        selectedTargets.afterChange { updated ->
            if (lockSelectedTargets.compareAndSet(false, true)) {
                try {
                    // Only checks the targets in the new value. Boxes for targets missing from it
                    // are not unchecked here.
                    updated.forEach {
                        list.setItemSelected(it, true)
                    }
                } finally {
                    lockSelectedTargets.set(false)
                }
            }
        }
        list.setCheckBoxListListener { _, _ ->
            updateSelectedTargets(lockSelectedTargets)
        }

        // Sync 'focusedTarget' <-> JList selection
        val lockFocusedTargets = AtomicBoolean()
        val updateFocusedTarget = { lockFocusedTargets: AtomicBoolean ->
            if (lockFocusedTargets.compareAndSet(false, true)) {
                try {
                    // Selects and scrolls to the row equal to focusedTarget. If no row matches,
                    // the selection is left unchanged. If several rows match, the last one ends up
                    // selected.
                    for (i in 0 until list.itemsCount) {
                        list.getItemAt(i)?.let {
                            if (it == focusedTarget.get()) {
                                list.selectedIndex = i
                                list.ensureIndexIsVisible(i)
                            }
                        }
                    }
                } finally {
                    lockFocusedTargets.set(false)
                }
            }
        }
        list.addListSelectionListener {
            if (lockFocusedTargets.compareAndSet(false, true)) {
                try {
                    val selectedIndex = list.selectedIndex
                    // A negative index means no row is selected, so focus becomes null.
                    focusedTarget.set(
                        if (selectedIndex < 0) null
                        else list.getItemAt(selectedIndex)
                    )
                } finally {
                    lockFocusedTargets.set(false)
                }
            }
        }
        focusedTarget.afterChange { updateFocusedTarget(lockFocusedTargets) }

        // Sync 'New target' panel changes -> preview component and targets list
        newTargetComponent?.let {
            handler.setNewTargetListener(object : NewFileHandler.NewTargetFieldListener<T> {
                override fun changed(target: T) {
                    previewComponent?.let { handler.updatePreviewComponent(it, target) }
                }

                override fun focused(target: T) {
                    previewComponent?.let { handler.updatePreviewComponent(it, target) }
                }

                override fun added(target: T) {
                    // The new target is appended already checked, and selectedTargets is rebuilt
                    // to include it. With three existing rows, it lands at index 3 and becomes the
                    // selected and focused row.
                    list.addItem(target, target.name, true)
                    updateSelectedTargets(lockSelectedTargets)
                    list.selectedIndex = list.itemsCount - 1
                    updateFocusedTarget(lockFocusedTargets)

                    newTargetComponent!!.isVisible = false
                    addNewTargetLink!!.isVisible = true
                }
            })
        }

        val cell = row.scrollCell(list)
        // Items are filled after all listeners exist, so the bestTarget assignments below reach
        // the check boxes and the selection.
        list.setItems(initialTargets) { it.name }

        // initial state of the dialog
        bestTarget?.let {
            // If there is a bestTarget, it starts as the only checked and focused target. Without
            // one, nothing is preselected.
            selectedTargets.set(listOf(it))
            focusedTarget.set(it)
        }

        return cell
    }
}
