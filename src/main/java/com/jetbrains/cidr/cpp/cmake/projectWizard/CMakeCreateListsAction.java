/*
 * Menu action that opens the CMakeLists creation wizard for the current project. update and
 * actionPerformed share one isEnabled check. The action is shown only from the main menu, action
 * search or an unknown place, with an open project for which canCreateNewCMakeLists holds. The
 * wizard is rooted at the project's guessed base directory.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.actions.CMakeActionsUtilKt;

import org.jetbrains.annotations.NotNull;

public class CMakeCreateListsAction extends AnAction implements DumbAware {
    public CMakeCreateListsAction() {
        super(CLionCMakeBundle.messagePointer("cmake.create.lists"), AllIcons.ToolbarDecorator.Import);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(isEnabled(e));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Repeats the visibility check, so the wizard never starts where the action would be
        // hidden.
        if (!isEnabled(e)){
            return;
        }
        final Project project = e.getProject();
        if (project == null)
        {
            return;
        }

        // guessProjectDir can return null, and then the action does nothing.
        VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
        if (projectDir == null)
        {
            return;
        }
        CMakeCreateListsWizard wizard = new CMakeCreateListsWizard(projectDir, project);
        wizard.runWizard();
    }

    private static boolean isEnabled(@NotNull AnActionEvent e)
    {
        final String place = e.getPlace();
        // An unknown place is accepted. Any other place passes only if it is the main menu or
        // action search, so for example a toolbar or popup place returns false.
        if (place != ActionPlaces.UNKNOWN && !ActionPlaces.isMainMenuOrActionSearch(place)) return false;
        final Project project = e.getProject();
        if (project == null) return false;

        return CMakeActionsUtilKt.canCreateNewCMakeLists(project);
    }
}
