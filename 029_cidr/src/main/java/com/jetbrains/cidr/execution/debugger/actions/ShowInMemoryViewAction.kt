/*
 * Opens the memory view for a CidrPhysicalValue chosen in the debugger tree. The update method
 * shows the action by value type, and isEnabled also requires available value data and, for
 * pointers, a valid one. The perform method opens an editor for a memory position at Address.NULL
 * and installs it as the memory view. It then selects the memory view tab and has the
 * go-to-address panel navigate to the chosen value.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.project.DumbAware
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.memory.Address

class ShowInMemoryViewAction : XDebuggerTreeActionBase(), DumbAware {
    override fun update(e: AnActionEvent) {
        super.update(e)
        val value = getSelectedValue(e.dataContext)
        e.presentation.isVisible = value is CidrPhysicalValue
    }

    override fun isEnabled(node: XValueNodeImpl, e: AnActionEvent): Boolean {
        if (!super.isEnabled(node, e)) return false
        val value = node.valueContainer as? CidrPhysicalValue ?: return false
        if (!value.isValueDataAvailable) return false

        val data = value.preparedVarData
        // Non-pointer values are always allowed, while pointers must be valid.
        return !data.isPointer || data.isValidPointer
    }

    override fun perform(node: XValueNodeImpl, nodeName: String, e: AnActionEvent) {
        val value = node.valueContainer as? CidrPhysicalValue ?: return
        if (!value.isValueDataAvailable) return

        val process = value.getProcess()
        val project = process.project
        // The position starts at Address.NULL; the real address comes later from navigateToValue
        // on the go-to-address panel.
        val position = process.createMemoryPosition(Address.NULL) ?: return
        val file = position.file
        // The action stops unless exactly one editor provider accepts the memory file; none or
        // several both abort.
        val provider = FileEditorProviderManager.getInstance().getProviders(project, file).singleOrNull() ?: return
        val editor = provider.createEditor(project, file)

        process.setUpMemoryView(editor)

        val view = process.getMemoryViewPanel()
        // Without a go-to-address panel the editor is still set up, but no tab is selected and no
        // navigation happens.
        view.gotoAddressPanel?.let { gotoAddressPanel ->
            (process.session as? XDebugSessionImpl)?.sessionTab?.let { sessionTab ->
                val memoryViewContent = sessionTab.ui.findContent("DEBUGGER_MEMORY_VIEW")
                val memoryViewComponent = view.preferredFocusableComponent
                sessionTab.ui.selectAndFocus(memoryViewContent, true, true)
                    .doWhenDone { memoryViewComponent.requestFocusInWindow() }
            }
            // Navigation runs right after the tab selection is requested and does not wait for it
            // to finish.
            gotoAddressPanel.navigateToValue(value, true)
        }
    }
}
