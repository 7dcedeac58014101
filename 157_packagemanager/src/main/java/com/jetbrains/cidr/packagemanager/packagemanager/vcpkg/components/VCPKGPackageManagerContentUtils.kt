/*
 * Helpers for vcpkg views: small panels built with the Kotlin UI DSL, and extension functions that
 * attach notification callbacks to a CallerEngineBackgroundTask and return that same task for
 * chaining. A failure callback reports the short error and, when an execution id exists, adds an
 * action for the full output. A success callback pulls a list from the result and posts an
 * information notification, with a separate message for an empty list.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.FullErrorOutputView
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils

class VCPKGPackageManagerContentUtils {
    companion object {

        /**
         * The single row is resizable, so it takes the spare height and the label stays centred in
         * the panel.
         */
        fun getPanelWithCentralText(text: String): DialogPanel {
            return panel {
                row {
                    label(text).align(Align.CENTER)
                }.resizableRow()
            }
        }
        /**
         * Each profile appears as one list item, wrapped in a scroll pane that fills the row.
         */
        fun Panel.createProfileTable(profileGet: List<PackageManagerUtils.ProfilePackageManagerInfo>) {
            row { cell(JBScrollPane(JBList(profileGet))).align(Align.FILL) }
        }

        fun <T> CallerEngineBackgroundTask<T>.addFailedPairDescriptionOutputAction(namePackageManager: String, message: (shortError: String) -> String): CallerEngineBackgroundTask<T> {
            // The notification action goes in as the trailing lambda so the middle parameter keeps its default
            addFailedChainNotification({
                // Assumes the failed status carries a problem; a null problem throws here.
                message(it.problem!!.shortError)
            }) { status, notification ->
                if (status.executionId != null) {
                    // Without an execution id the notification is shown with no full-output
                    // action.
                    notification.addAction(FullErrorOutputView.FullErrorOutputViewAction(namePackageManager, status.executionId, project))
                }
            }
            return this
        }

        fun <T> CallerEngineBackgroundTask<List<T>>.addListSuccessfulResultWithCounting(project: Project, additionalActionsOnNotEmpty: (List<T>) -> List<AnAction> = { emptyList() },
                                                                                        messageOnEmpty: String, messageOnNotEmpty: (List<T>) -> String): CallerEngineBackgroundTask<List<T>> {
            // The identity extractor treats the task result itself as the list.
            return addListSuccessfulResultWithCountingWithExtractor(project, { it }, additionalActionsOnNotEmpty, messageOnEmpty, messageOnNotEmpty)
        }

        fun <RESULT, T> CallerEngineBackgroundTask<RESULT>.addListSuccessfulResultWithCountingWithExtractor(
            project: Project,
            extractor: (RESULT) -> List<T>,
            additionalActionsOnNotEmpty: (RESULT) -> List<AnAction> = { emptyList() },
            messageOnEmpty: String,
            messageOnNotEmpty: (List<T>) -> String): CallerEngineBackgroundTask<RESULT> {
            addSuccessfulChainLink { engineStatus: CallEngineStatus ->
                val result = extractor(engineStatus.result!!)
                // For example, an empty list posts messageOnEmpty and adds no extra actions, while
                // a list of three items is passed whole to messageOnNotEmpty.
                if (result.isEmpty()) {
                    PackageManagerUtils.makeNotification(project, messageOnEmpty, NotificationType.INFORMATION)
                }
                else {
                    PackageManagerUtils.makeNotification(project, messageOnNotEmpty(result), NotificationType.INFORMATION,
                                                         additionalActionsOnNotEmpty(engineStatus.result as RESULT))
                }
            }
            return this
        }
    }
}
