/*
 * Shows in the status bar the resolve configuration and language that the backend assigned to the
 * open C or C++ file. The constructor subscribes, on the protocol scheduler and for the widget's
 * lifetime, to the backend's editor-to-root map and calls update on every change. getWidgetState
 * then looks up the current editor's text control id in that map. Non-C++ files hide the widget,
 * files outside project or library sources show no context, and a missing editor, id or
 * configuration shows a loading state.
 */
package com.jetbrains.cidr.radler.ui

import com.intellij.CommonBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup
import com.intellij.psi.PsiManager
import com.intellij.util.application
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.daemon.OCFileScopeProvider
import com.jetbrains.cidr.lang.daemon.ProjectSourceLocationKind
import com.jetbrains.cidr.radler.RadBundle
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rider.cpp.fileType.psi.CppFile
import com.jetbrains.rider.model.LanguageKind
import com.jetbrains.rider.model.cppEditorContext
import com.jetbrains.rider.projectView.solution

import javax.swing.JComponent

/**
 * Status-bar widget that displays currently resolved context.
 */
class RadResolveContextWidget(project: Project) : EditorBasedStatusBarPopup(project, false) {

    companion object {
        val ID = "ActiveRadlerBuildConfiguration"

        private val PREFIX_SEPARATOR = " | "
        /**
         * The loading and no-context texts share this prefix, so both read as the prefix, the
         * separator, then the status.
         */
        private val CONTEXT_PREFIX = RadBundle.message("resolve.contexts.prefix") + PREFIX_SEPARATOR

        private val LOADING_STATE =
            EditorBasedStatusBarPopup.WidgetState(RadBundle.message("resolve.contexts.loading"), CONTEXT_PREFIX + CommonBundle.getLoadingTreeNodeText(), false)
        private val NO_CONTEXT_STATE = EditorBasedStatusBarPopup.WidgetState(
            RadBundle.message("resolve.contexts.prefix.no.context"), CONTEXT_PREFIX + RadBundle.message("resolve.contexts.no.context"),
            false
        )
    }

    override fun ID(): String = ID

    /**
     * No list popup is created for this widget.
     */
    override fun createPopup(context: DataContext): ListPopup? = null

    override fun createInstance(project: Project): StatusBarWidget = RadResolveContextWidget(project)

    init {
        // The lifetime ends when the widget is disposed, which also ends the subscription made
        // below.
        val lifetime = (this as Disposable).createLifetime()
        // Subscribing is deferred to a later application event, and the deferred call is dropped
        // if the project is disposed first.
        application.invokeLater(
            {
                val scheduler = project.solution.protocolOrThrow.scheduler
                project.solution.cppEditorContext.editorToRoot.adviseOn(lifetime, scheduler) {
                    update()
                }
            }, project.disposed)
    }

    override fun getComponent(): JComponent = super.getComponent().also {
        it.name = ID
    }

    override fun getWidgetState(file: VirtualFile?): WidgetState {
        if (file == null || PsiManager.getInstance(project).findFile(file) !is CppFile) return WidgetState.HIDDEN

        // Files outside project or library sources have no resolve context, so they show the
        // no-context state rather than loading.
        if (OCFileScopeProvider.getProjectSourceLocationKind(project, file) != ProjectSourceLocationKind.PROJECT_OR_LIBRARY_SOURCE) return NO_CONTEXT_STATE

        val editor = editor ?: return LOADING_STATE
        val textControlId = getTextControlId(editor) ?: return LOADING_STATE
        val context = project.solution.cppEditorContext.editorToRoot[textControlId]
        // A null configName means the backend has not resolved this editor yet; an empty name
        // means it resolved to no context.
        if (context?.configName == null) return LOADING_STATE
        if (context.configName == "") return NO_CONTEXT_STATE
        // The when covers both LanguageKind values, C and Cpp, and maps each one to the matching
        // CLanguageKind.
        val languageKind = when (context.language) {
            LanguageKind.C -> CLanguageKind.C
            LanguageKind.Cpp -> CLanguageKind.CPP
        }
        // Names longer than 40 characters are cut with an ellipsis that keeps the last 15
        // characters, so the start and end of a long configuration name both stay visible.
        val text = languageKind.shortDisplayName + PREFIX_SEPARATOR + StringUtil.shortenTextWithEllipsis(context.configName!!, 40, 15)
        val tooltip = RadBundle.message("resolve.contexts.current.file", languageKind.displayName, context.configName)
        return WidgetState(tooltip, text, false)
    }
}
