/*
 * Runs a single-step dialog that writes a CMakeLists.txt into a given directory, then opens the
 * result. runWizard hands the directory to the step before showing the dialog, and the Finish
 * button is gated by the step's validation. Pressing OK calls createProject through tryFinish, and
 * the dialog closes only when that succeeds. After an OK exit, doRunWizard refreshes the
 * directory, points the CMake workspace at it, reformats the project files and navigates to the
 * new CMakeLists.txt.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class CMakeCreateListsWizard extends AbstractWizard<CMakeCreateListsStepAdapter> {

    @NotNull
    private final VirtualFile myImportDir;
    @NotNull
    private final String myHelpId;
    @NotNull
    private final CMakeCreateListsStepAdapter myStep;
    @NotNull
    private final Project myProject;

    public CMakeCreateListsWizard(@NotNull final VirtualFile importDir,
                                      @NotNull final Project project) {
        super(CLionCMakeBundle.message("cmake.create.lists"), project);
        myHelpId = "CMakeCreateLists";
        myImportDir = importDir;
        myProject = project;

        // The step is tied to the dialog's disposable, and updateButtons is passed as a callback
        // so changes in the step refresh the enabled state of the buttons.
        myStep = new CMakeCreateListsStepAdapter(getDisposable(), this::updateButtons);
        addStep(myStep);
        // init runs only after addStep, so the dialog is built with its one step already
        // registered.
        init();
    }

    /**
     * Returns false on an IOException: it logs the error, shows a message and disables the
     * Next/Finish button, which keeps the dialog open.
     */
    private boolean tryFinish() {
        try {
            myStep.createProject();
            return true;
        }
        catch (IOException e) {
            CPPLog.LOG.warn(e);
            setErrorText(CLionCMakeBundle.message("cmake.lists.creation.fail"));
            getNextButton().setEnabled(false);
            return false;
        }
    }

    @Override
    protected final @NotNull String getHelpID() {
        return myHelpId;
    }

    @Override
    protected final boolean canFinish() {
        return myStep.validate();
    }

    @Override
    protected final void doOKAction() {
        // super.doOKAction closes the dialog with the OK exit code only after a successful write,
        // which is what runWizard checks.
        if (tryFinish()) {
            super.doOKAction();
        }
    }

    public final void runWizard() {
        myStep.prepareDirectories(myImportDir);
        show();
        if (getExitCode() == DialogWrapper.OK_EXIT_CODE) {
            doRunWizard();
        }
    }

    private void doRunWizard() {
        // The refresh lets the virtual file system see the files just written; the findChild
        // lookup below depends on it.
        CLionProjectWizardUtils.refreshProjectDir(myImportDir);

        final VirtualFile makeFile = myImportDir.findChild("CMakeLists.txt");
        CPPLog.LOG.assertTrue(makeFile != null);

        CMakeWorkspace.getInstance(myProject).selectProjectDir(VfsUtilCore.virtualToIoFile(myImportDir));

        CLionProjectWizardUtils.reformatProjectFiles(myProject, makeFile, false);

        final PsiNavigationSupport navigationSupport = PsiNavigationSupport.getInstance();
        final Navigatable navigatable = navigationSupport.createNavigatable(myProject, makeFile, -1);
        navigatable.navigate(false);
    }
}
