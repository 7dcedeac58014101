/*
 * Runs a two-step dialog that creates a file from an Xcode file template. The first step picks the
 * template and stores it in a shared field, and the second step reads that field to show the
 * template's options for the given group and directory. On OK, the details step is committed into
 * a value map, and the template does a dry run that rejects names which already exist. createFile
 * must be called only after the dialog closes with OK, because it writes files from the stored
 * template and values.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.project.wizard.XcodeStepAdapter;
import com.jetbrains.cidr.xcode.model.PBXGroup;

import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public class NewXcodeFileWizard extends AbstractWizard<XcodeStepAdapter> {
  private XcodeFileTemplate myTemplate;
  private Map<String, Object> myValues;
  private Project myProject;

  public NewXcodeFileWizard(@Nullable PBXGroup targetGroup, @Nullable VirtualFile sourceDirectory, Project project) {
    super("Create file from Xcode template", project);

    myProject = project;

    // The type step writes myTemplate and the details step below reads it, so the second step only
    // has a template once a type has been chosen.
    addStep(new XcodeFileTypeStep(getDisposable()) {
      protected void setTemplate(XcodeFileTemplate template) {
        myTemplate = template;
      }
    });

    addStep(new XcodeFileDetailsWizardStep(targetGroup, sourceDirectory, project, getDisposable()) {
      protected XcodeTemplate getTemplate() {
        return myTemplate;
      }
    });

    init();
  }

  protected void doOKAction() {
    int currentStep = getCurrentStep();
    XcodeStepAdapter stepAdapter = mySteps.get(currentStep);
    // Values are committed only when the last step is an XcodeFileDetailsWizardStep, and the dry
    // run reuses them. On a name clash the dialog stays open and focus returns to the current
    // step.
    if (stepAdapter.canFinish()) {
      XcodeStepAdapter lastStep = mySteps.get(mySteps.size() - 1);
      if (lastStep instanceof XcodeFileDetailsWizardStep)
        myValues = ((XcodeFileDetailsWizardStep)lastStep).commit();

      if (!checkCreateFiles()) {
        Messages.showWarningDialog("File already exist. Please, specify another file name.", "Can not create file");
        JComponent component = stepAdapter.getPreferredFocusedComponent();
        if (component != null) component.requestFocus();
      }
      else super.doOKAction();
    }
  }

  private boolean checkCreateFiles() {
    return myTemplate.checkCreateFiles(myValues, myProject);
  }

  @Override
  protected void updateStep() {
    super.updateStep();
    // The Finish button stays hidden, so the dialog is completed through Next, which becomes the
    // default button when enabled. Focus is requested later so that it lands after the step's
    // components are shown.
    getFinishButton().setVisible(false);
    JButton nextButton = getNextButton();
    if (nextButton.isEnabled()) getRootPane().setDefaultButton(nextButton);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        mySteps.get(getCurrentStep()).getPreferredFocusedComponent().requestFocus();
      }
    });
  }

  protected String getHelpID() {
    return "NewXcodeFile";
  }

  public void createFile() {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        String path = myTemplate.populate(myValues, myProject);
        if (path != null) {
          // The path is looked up with a refresh so the new file is visible before PSI opens it in
          // the editor. A null path or a missing file skips navigation.
          VirtualFile fileByPath = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
          if (fileByPath != null) {
            fileByPath.refresh(true, true);
            PsiFile file = PsiManager.getInstance(myProject).findFile(fileByPath);
            if (file != null) {
              file.navigate(true);
            }
          }
        }
      }
    });
  }
}
