package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ide.ui.RegistryBooleanOptionDescriptor
import com.intellij.json.JsonLanguage
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profile.codeInspection.ui.addScrollPaneIfNecessary
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ModalityUiUtil
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import java.text.SimpleDateFormat
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

/**
 * SimpleDateFormat is not thread-safe, so concurrent callers can corrupt its output.
 */
internal val DATE_FORMAT = SimpleDateFormat("HH.mm.ss.SSS")

private val WHITESPACES = Regex("(\\n|\\r|\\s)+")

/**
 * Returns null when the project has no provider or the selected indexer, stateful or stateless, is
 * not started.
 */
internal fun getIfStartedIndexer(project: Project, isStateful: Boolean): ClangLanguageService? {
    return ClangLanguageServiceProvider.getProvider(project)?.let {
        if (isStateful) it.ifStartedIndexer else it.ifStartedStatelessIndexer
    }
}

internal fun printConsole(console: ConsoleView, message: String) {
    // Console output must happen on the UI thread; this posts the print when called from a
    // background thread and runs it directly otherwise.
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
        console.print(message, ConsoleViewContentType.NORMAL_OUTPUT)
        console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
    }
}

internal fun String.toOneLine(): String {
    // Texts longer than 320 characters are cut with an ellipsis at the end, then every run of line
    // breaks and whitespace becomes one space, so the result fits a single console line.
    return StringUtil.shortenTextWithEllipsis(this, 320, 0).replace(WHITESPACES, " ")
}

internal fun showJsonInEditor(project: Project, text: String, caption: String) {
    // Opening an editor for a disposed project is not allowed, so the call is silently dropped.
    if (project.isDisposed) return
    val file = LightVirtualFile(caption, JsonLanguage.INSTANCE, text)
    FileEditorManager.getInstance(project).openFile(file, true)
}

internal fun showNotification(project: Project, @Nls(capitalization = Nls.Capitalization.Sentence) message: String) {
    NotificationGroupManager.getInstance()
        .getNotificationGroup("Clang Execute Command")
        .createNotification(message, NotificationType.ERROR)
        .notify(project)
}

internal fun createIndexOptionsPanel(project: Project, parentDisposable: Disposable = project): JComponent {
    var enableModulesCheck: JBCheckBox? = null
    var dialogPanel: DialogPanel? = null

    dialogPanel = panel {
        row {
            enableModulesCheck = checkBox(ClangdBundle.message("clangd.indexer.opt.modules"))
                .bindSelected({
                    ClangdSettings.getInstance(project).indexerUseModules
                }, {
                    ClangdSettings.getInstance(project).indexerUseModules = it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.modules.comment"))
                .component
        }
        // The checkbox is inverted: checked means the dynamic index is used, which stores
        // indexerStaticOnly as false.
        row {
            checkBox(ClangdBundle.message("clangd.indexer.opt.dynamic.index"))
                .bindSelected({
                    !ClangdSettings.getInstance(project).indexerStaticOnly
                }, {
                    ClangdSettings.getInstance(project).indexerStaticOnly = !it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.dynamic.index.comment"))
                .component
        }
        row {
            checkBox(ClangdBundle.message("clangd.indexer.opt.optimize.include.graph"))
                .bindSelected({
                    ClangdSettings.getInstance(project).indexerOptimizeIncludeGraph
                }, {
                    ClangdSettings.getInstance(project).indexerOptimizeIncludeGraph = it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.optimize.include.graph.comment"))
                .component
        }
        row {
            checkBox(ClangdBundle.message("clangd.indexer.opt.progress"))
                .bindSelected({
                    ClangdSettings.getInstance(project).indexerShowProgress
                }, {
                    ClangdSettings.getInstance(project).indexerShowProgress = it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.progress.comment"))
                .component
        }
        row {
            button(ClangdBundle.message("clangd.indexer.apply")) {
                // Writes the checkbox states through their bindSelected setters into
                // ClangdSettings before the restart prompt is shown.
                dialogPanel?.apply()
                // The restart suggestion is deferred to a non-modal state so it does not appear
                // inside the button's click handling.
                ApplicationManager.getApplication().invokeLater({
                    RegistryBooleanOptionDescriptor.suggestRestart(null)
                }, ModalityState.nonModal())
            }
        }
    }

    // The connection ends with parentDisposable, e.g. the indexer panel that shows these options.
    val connection = project.messageBus.connect(parentDisposable)
    connection.subscribe(ClangdSettingsListener.TOPIC, object : ClangdSettingsListener {
        override fun onIndexerUseModulesChanged(value: Boolean) {
            // Keeps the modules checkbox in sync when the setting changes elsewhere; the
            // comparison avoids rewriting an already matching state.
            if (enableModulesCheck?.isSelected != value) {
                enableModulesCheck?.isSelected = value
            }
        }
    })


    return addScrollPaneIfNecessary(dialogPanel)
}

private fun actWithService(project: Project, console: ConsoleView, isStateful: Boolean, block: (ClangdIndexerService) -> Unit): Boolean {
    val service = getIfStartedIndexer(project, isStateful)
    if (service == null) {
        console.print("Service is not started yet!\n", ConsoleViewContentType.NORMAL_OUTPUT)
        return false
    }
    // Only ClangdIndexerService can run indexer commands; other language services are reported and
    // skipped.
    if (service !is ClangdIndexerService) {
        console.print("Service is not an instance of ${ClangdIndexerService::class.java.simpleName}\n", ConsoleViewContentType.NORMAL_OUTPUT)
        return false
    }
    block(service)
    return true
}

internal fun runIndexerCommand(project: Project, console: ConsoleView, isStateful: Boolean, command: ClangIndexerCommand): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    val started = actWithService(project, console, isStateful) { service ->
        val future = service.executeCommand(command)
        future.whenComplete { res, ex ->
            if (ex != null || (res != null && !res)) {
                console.print("${command.command}: failed\n", ConsoleViewContentType.NORMAL_OUTPUT)
                result.complete(false)
            } else {
                console.print("${command.command}: success\n", ConsoleViewContentType.NORMAL_OUTPUT)
                result.complete(true)
            }
        }
    }
    // When no usable service exists the block never runs, so the future is completed here;
    // otherwise callers waiting on it would hang.
    if (!started) {
        result.complete(false)
    }

    return result
}
