/*
 * Two-step dialog for making one file from an Xcode template. The type step stores the chosen
 * template in myTemplate, and the details step reads it back through getTemplate. On OK, the
 * details step's committed values are kept and checked against existing files. createFile relies
 * on that order: it populates the template with those values in a write action and opens the
 * result.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.templates.XcodeFileTemplate;

import java.io.IOException;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewXcodeFileWizard extends AbstractWizard<NewXcodeStepAdapter> {
  private final Project myProject;
  private XcodeFileTemplate myTemplate;
  private Map<String, Object> myValues;

  public NewXcodeFileWizard(@Nullable PBXGroup group, @Nullable final VirtualFile file, Project project) {
    super(AppCodeBundle.message("dialog.new.file.from.xcode.template"), project);
    myProject = project;
    // The anonymous subclass passes the chosen template to the wizard field that the next step
    // reads.
    addStep(new NewXcodeFileTypeStep(getDisposable()) {
      @Override
      protected void setTemplate(@NotNull final XcodeFileTemplate template) {
        NewXcodeFileWizard.this.myTemplate = template;
      }
    });
    addStep(new NewXcodeFileDetailsStep(project, file, group, getDisposable()) {
      @Override
      protected XcodeFileTemplate getTemplate() {
        return NewXcodeFileWizard.this.myTemplate;
      }
    });

    init();
  }

  @Override
  protected void doOKAction() {
    int currentStep = getCurrentStep();
    NewXcodeStepAdapter stepAdapter = mySteps.get(currentStep);
    // Nothing happens if the current step cannot finish.
    if (stepAdapter.canFinish()) {
      final NewXcodeStepAdapter lastStep = mySteps.get(mySteps.size() - 1);
      // The committed values come from the last step, whichever step is current.
      if (lastStep instanceof NewXcodeFileDetailsStep) {
        myValues = ((NewXcodeFileDetailsStep)lastStep).commit();
      }

      // When the template reports a file clash, a warning is shown, focus goes back to the step's
      // field and the dialog stays open.
      if (!checkCreateFiles()) {
        Messages.showWarningDialog(AppCodeBundle.message("project.wizard.file.already.exists.please.specify.another.file.name"), AppCodeBundle.message("project.wizard.cannot.create.file"));

        final JComponent component = stepAdapter.getPreferredFocusedComponent();
        if (component != null) {
          IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(component, true));
        }
        return;
      }

      // Only here does the dialog close as accepted.
      super.doOKAction();
    }
  }

  private boolean checkCreateFiles() {
    return myTemplate.checkCreateFiles(myValues, myProject);
  }

  protected String getHelpID() {
    return "NewXcodeFile";
  }

  public void createFile() throws IOException {
    // Populating runs in a write action; the new file is refreshed into the virtual file system
    // before the PSI lookup, and is opened in an editor when found.
    ApplicationManager.getApplication().runWriteAction((ThrowableComputable<Object, IOException>)() -> {
      final String newPath = myTemplate.populate(myValues, myProject);
      // A null path from populate means nothing is opened.
      if (newPath != null) {
        final VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(newPath);
        if (vf != null) {
          vf.refresh(true, true);
          PsiFile psiFile = PsiManager.getInstance(myProject).findFile(vf);
          if (psiFile != null) {
            psiFile.navigate(true);
          }
        }
      }
      return null;
    });
  }
}
