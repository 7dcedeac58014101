/*
 * Asks the user, in a project-modal dialog, to confirm cleaning a Makefile project before it is
 * reloaded. The companion's showAndGet shows the dialog on the UI thread and reports true only
 * when the OK exit code comes back. On OK, doOKAction writes the settings back, but only when the
 * clean target differs from the one read when the dialog was built.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.clean

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.layout.panel
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettingsFacade
import javax.swing.JComponent
import kotlin.jvm.JvmStatic

class MkCleanConfirmDialog(private val project: Project) :
    DialogWrapper(project, false, DialogWrapper.IdeModalityType.PROJECT) {
    internal val settingsFacade: MakefileSettingsFacade = MakefileSettingsFacade(project)
    /**
     * Snapshot taken at construction; doOKAction compares against it so that apply is skipped when
     * the clean target is unchanged.
     */
    private val originalCleanTarget = settingsFacade.cleanTarget
    internal val cleanCheckboxState = project.service<MkCleanProjectStateService>()


    init {
        // DialogWrapper requires init() before showing; it builds the dialog's panels, including
        // the one from createCenterPanel, at this point.
        init()
        setTitle(MakefileBundle.message("clean.confirmation.dialog.title"))
    }

    /**
     * Key under which the platform remembers this dialog's size and location between openings.
     */
    override fun getDimensionServiceKey(): String {
        return "makefile.clean.confirm.dialog"
    }

    override fun getHelpId(): String {
        return "dialogs.makefile.clean"
    }

    override fun createCenterPanel(): JComponent? = panel {
        row {
            label(MakefileBundle.message("clean.confirmation.dialog.message"))
        }
    }

    override fun doOKAction() {
        MakefileLog.LOG.assertTrue(ApplicationManager.getApplication().isDispatchThread)
        super.doOKAction()
        // A plain equality check on the nullable target, so a null compared with a null counts as
        // unchanged and nothing is applied.
        if (originalCleanTarget != settingsFacade.cleanTarget) {
            settingsFacade.apply(project)
        }
    }

    companion object {
        @JvmStatic
        fun showAndGet(resolverState: MakefileResolverState) = showAndGet(resolverState.project)

        @JvmStatic
        fun showAndGet(project: Project): Boolean =
            invokeAndWaitIfNeeded { MkCleanConfirmDialog(project).run { show(); exitCode } } == 0
    }
}
