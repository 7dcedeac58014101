/*
 * Two-step dialog that creates a new Xcode project, or a target in an existing project file. The
 * type step stores the chosen template in myTemplate, and the details step reads it back from
 * there. On OK, the details step's values are committed. For a new project, the user then picks a
 * parent folder, which is checked and remembered, and the product path is added to the values.
 * runWizard shows the dialog, populates the template under a write action, and opens a newly
 * created project.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.templates.XcodeProjectTemplate;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewXcodeProjectWizard extends AbstractWizard<NewXcodeStepAdapter> {

  @NotNull
  private final Project myProject;
  /**
   * True when no project file was passed in, meaning a whole project is being created rather than
   * a target.
   */
  private final boolean isProjectWizard;

  private XcodeProjectTemplate myTemplate;
  private Map<String, Object> myValues;

  public NewXcodeProjectWizard(@Nullable PBXProjectFile initialProjectToAddFilesTo) {
    super(AppCodeBundle.message("project.wizard.create.new.0", initialProjectToAddFilesTo == null ?
        AppCodeBundle.message("project.wizard.project") : AppCodeBundle.message("project.wizard.target")),
        initialProjectToAddFilesTo == null ? null : initialProjectToAddFilesTo.getProject());

    isProjectWizard = initialProjectToAddFilesTo == null;
    // The default project stands in when creating a new project, so populate and the error dialog
    // still get a project.
    myProject = initialProjectToAddFilesTo != null ? initialProjectToAddFilesTo.getProject() : ProjectManager.getInstance().getDefaultProject();

    // Both anonymous steps share myTemplate, so the type step must commit its selection before the
    // details step reads it.
    addStep(new NewXcodeProjectTypeStep(isProjectWizard, getDisposable()) {
      @Override
      protected void setTemplate(@NotNull XcodeProjectTemplate template) {
        myTemplate = template;
      }
    });

    addStep(new NewXcodeProjectDetailsStep(getDisposable(), initialProjectToAddFilesTo) {
      @Override
      protected XcodeProjectTemplate getTemplate() {
        return myTemplate;
      }
    });

    // init runs only after both steps are added, so the wizard is built with its full step list.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.add(myContentPanel, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected void doOKAction() {
    int currentStep = getCurrentStep();
    NewXcodeStepAdapter stepAdapter = mySteps.get(currentStep);
    if (stepAdapter.canFinish()) {
      NewXcodeStepAdapter lastStep = mySteps.get(mySteps.size() - 1);
      if (lastStep instanceof NewXcodeProjectDetailsStep) {
        // Values always come from the last step, whichever step is current when OK is pressed.
        myValues = ((NewXcodeProjectDetailsStep)lastStep).commit();
      }

      if (isProjectWizard) {
        // The product name is sanitized to serve as the new folder's name.
        final String sanitizedName = sanitizeProjectName((String)myValues.get("productName"));

        final FileChooserDescriptor openDescriptor =
          new FileChooserDescriptor(false, true, false, false, false, false) {
            @Override
            public void validateSelectedFiles(VirtualFile @NotNull [] files) throws Exception {
              VirtualFile file = files[0];
              File productPath = new File(file.getPath(), sanitizedName);
              String[] children = productPath.list();
              if (children != null) {
                // A folder holding only .DS_Store counts as empty; a single other entry such as
                // "src", or any two entries, is rejected.
                if (children.length > 1 || children.length == 1 && !".DS_Store".equals(children[0])) {
                  throw new Exception(AppCodeBundle.message("project.wizard.directory.0.already.exists.and.not.empty.n.nplease.choose.another.directory", productPath));
                }
              }
              // Also fails when a plain file already sits at that path or the folder cannot be
              // created.
              if (productPath.isFile() || !FileUtil.ensureCanCreateFile(productPath)) {
                throw new Exception(AppCodeBundle.message("project.wizard.unable.to.create.project.directory.at.0.br.please.choose.another.directory", productPath));
              }
            }
          };

        final String lastUsed = NewXcodeProjectSettings.getSettings().getLastUsedFolder();
        // The chooser opens at the last used folder if it still resolves; cancelling gives a null
        // file, so the dialog stays open.
        FileChooser.chooseFile(openDescriptor, null, lastUsed == null ? null : LocalFileSystem.getInstance().findFileByPath(lastUsed), (file) -> {
          if (file != null) {
            NewXcodeProjectSettings.getSettings().setLastUsedFolder(file.getPath());
            // For example, choosing /work with the product name "My App" gives /work/My_App.
            myValues.put("productPath", new File(file.getPath(), sanitizedName).getPath());
            // The dialog closes only after a folder has been chosen and validated.
            super.doOKAction();
          }
        });
      }
      else {
        super.doOKAction();
      }
    }
  }

  @Override
  protected String getHelpID() {
    return isProjectWizard ? "NewXcodeProject" : "NewXcodeTarget";
  }

  @NotNull
  @NonNls
  private static String sanitizeProjectName(@NotNull String name) {
    @NonNls final StringBuilder builder = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      // Letters, digits, '.' and '-' are kept and everything else becomes '_', so "My App!"
      // becomes "My_App_".
      if (Character.isLetterOrDigit(c) || c == '.' || c == '-') {
        builder.append(c);
      }
      else {
        builder.append("_");
      }
    }
    return builder.toString();
  }

  public void runWizard() {
    show();
    // A nonzero exit code means the dialog was cancelled, so nothing is created.
    if (0 != getExitCode()) return;
    try {
      // populate runs inside a write action and returns the path of what it created.
      String path = WriteAction.compute(() -> myTemplate.populate(myValues, myProject));

      if (isProjectWizard) {
        // The new project is opened later, on the event thread, from the normalized path.
        ApplicationManager.getApplication().invokeLater(() -> {
          ProjectUtil.openOrImport(Paths.get(path).normalize());
        });
      }
    }
    catch (IOException e) {
      // An IOException is logged and shown to the user instead of being thrown.
      OCLog.LOG.warn(e);
      Messages.showErrorDialog(myProject, e.getMessage(),
                               AppCodeBundle.message("project.wizard.cannot.create.0", isProjectWizard ? AppCodeBundle.message("project.wizard.project") : AppCodeBundle.message("project.wizard.target")));
    }
  }
}
