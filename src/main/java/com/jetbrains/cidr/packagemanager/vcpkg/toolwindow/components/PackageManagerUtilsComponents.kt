/*
 * Builds a search field that passes its trimmed text to a callback after 300 ms without edits,
 * driven by one alarm that document changes re-arm.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components

import com.intellij.ui.DocumentAdapter
import com.intellij.ui.SearchTextField
import com.intellij.util.SingleAlarm
import javax.swing.event.DocumentEvent

class PackageManagerUtilsComponents {
    companion object {
        fun queryWithDelay(action: (String) -> Unit): SearchTextField {
            val query = SearchTextField(false)
            val alarm = SingleAlarm({
                // The text is read when the alarm fires, so only the latest query reaches the
                // action.
                action(query.text.trim())
            }, 300)
            // Restart the delay on every edit so the action runs only after typing pauses
            query.addDocumentListener(object : DocumentAdapter() {
                override fun textChanged(e: DocumentEvent) {
                    alarm.cancelAndRequest()
                }
            })
            return query
        }
    }
}
