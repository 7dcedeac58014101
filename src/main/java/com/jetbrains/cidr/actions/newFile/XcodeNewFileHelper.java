/*
 * Connects the generic new-file action to Xcode projects. It finds the project file from the
 * action context or a file, supplies the class prefix, picks the creation dialog, fills template
 * properties from the project, and adds created files to the chosen group and targets. An init
 * method must succeed first, because later calls read myProjectFile. Group and targets come from
 * the Xcode dialog when one was used, otherwise from the project entries of a sample file. Files
 * created through the Swift package dialog are added without touching any Xcode project.
 */
package com.jetbrains.cidr.actions.newFile;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.FunctionUtil;
import com.jetbrains.cidr.AppCodeDataKeys;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileHelper;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileHelperUtil;
import com.jetbrains.cidr.swiftpm.ui.SwiftPackageCreateFileDialog;
import com.jetbrains.cidr.swiftpm.ui.SwiftPackageDataKeys;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeNewFileHelper implements OCNewFileHelper {
  /**
   * The organization name is written under both keys so templates using either spelling receive
   * it.
   */
  @NonNls private static final String ORGANIZATION_NAME_PROPERTY1 = "ORGANIZATIONNAME";
  @NonNls private static final String ORGANIZATION_NAME_PROPERTY2 = "ORGANIZATION_NAME";

  /**
   * Set by the init methods and overwritten by getGroupAndTargets when it falls back to a sample
   * file; null until one succeeds.
   */
  protected PBXProjectFile myProjectFile;

  @Override
  public boolean isAvailable(@NotNull DataContext dataContext) {
    return AppCodeDataKeys.PROJECT_FILE.getData(dataContext) != null ||
           CommonDataKeys.PSI_FILE.getData(dataContext) != null;
  }

  @Override
  public boolean initFromDataContext(@NotNull DataContext dataContext) {
    // A project in the data context wins; the PSI file is consulted only as a fallback.
    myProjectFile = AppCodeDataKeys.PROJECT_FILE.getData(dataContext);
    if (myProjectFile != null) return true;
    PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
    return psiFile != null && initFromFile(psiFile);
  }

  @Override
  public boolean initFromFile(@NotNull PsiFile file) {
    // getOriginalFile maps a non-physical copy back to the file it was made from, whose virtual
    // file is then looked up.
    myProjectFile = XcodeMetaData.getInstance(file.getProject()).findContainingProject(file.getOriginalFile().getVirtualFile());
    return myProjectFile != null;
  }

  @NotNull
  @Override
  public String getDefaultClassPrefix() {
    final String classPrefix = myProjectFile.getProjectObject().getClassPrefix();
    // A blank or missing prefix gives ""; otherwise the trimmed prefix is followed by the marker
    // text, so " AB " becomes "AB<@!selection!@>".
    String result = StringUtil.isEmptyOrSpaces(classPrefix) ? "" : classPrefix.trim() + "<@!selection!@>";
    return result;
  }

  @Override
  public boolean canChangeDir() {
    return true;
  }

  @NotNull
  @Override
  public DialogWrapper createDialog(@NotNull OCNewFileActionBase.CreateFileDialogBase peer,
                                    @Nullable PsiDirectory selectedDir,
                                    @Nullable DataContext dataContext) {
    // Only an explicit TRUE under the Swift package key selects the package dialog. A null context
    // or missing value falls through to the Xcode dialog with a null context group.
    boolean isSwiftPackageDialog =
      dataContext != null && Boolean.TRUE.equals(SwiftPackageDataKeys.IS_IN_SWIFT_PACKAGE.getData(dataContext));
    if (isSwiftPackageDialog) {
      return new SwiftPackageCreateFileDialog(peer);
    }
    else {
      final PBXGroup group = dataContext != null ? AppCodeDataKeys.CONTEXT_GROUP.getData(dataContext) : null;
      return new XcodeCreateFileDialog(myProjectFile, selectedDir, group, peer);
    }
  }

  /**
   * The dialog path returns the user's selection directly. The sample-file path needs initialized
   * metadata and walks each containing project, returning the parent group of the first reference
   * that has one together with that project's targets for the file. myProjectFile is switched to
   * each project visited, so it ends on the matching project or on the last one tried. Null means
   * nothing matched.
   */
  @Nullable
  private Pair<PBXGroup, List<PBXTarget>> getGroupAndTargets(@Nullable DialogWrapper dialogWrapper, @Nullable PsiFile sampleFile) {
    if (dialogWrapper instanceof XcodeCreateFileDialog) {
      XcodeCreateFileDialog dialog = (XcodeCreateFileDialog) dialogWrapper;
      return Pair.create(dialog.getSelectedGroup(), dialog.getSelectedTargets());
    } else if (sampleFile != null) {
      final VirtualFile sampleFileVFile = sampleFile.getVirtualFile();
      if (sampleFileVFile == null) return null;
      final XcodeMetaData metaData = XcodeMetaData.getInstance(sampleFile.getProject());
      if (!metaData.isInitialized()) return null;
      for (PBXProjectFile projectFile : metaData.findAllContainingProjects(sampleFileVFile)) {
        final List<PBXReference> refs = projectFile.findReferences(sampleFileVFile);
        final List<PBXTarget> targets = projectFile.getTargetsFor(sampleFileVFile, null, true);
        myProjectFile = projectFile;
        for (PBXReference ref : refs) {
          final PBXGroup group = ref.getParent();
          if (group != null) {
            return Pair.create(group, targets);
          }
        }
      }
    }
    return null;
  }

  @Override
  public void setProperties(@Nullable DialogWrapper dialogWrapper, Properties properties, @Nullable PsiFile sampleFile, Project project) {
    final Pair<PBXGroup, List<PBXTarget>> groupAndTargets = getGroupAndTargets(dialogWrapper, sampleFile);
    if (groupAndTargets == null) return;

    final PBXGroup group = groupAndTargets.first;
    final List<PBXTarget> targets = groupAndTargets.second;
    PBXProjectFile projectFile = group == null ? null : group.getFile();
    if (projectFile == null && !targets.isEmpty()) {
      projectFile = targets.get(0).getFile();
    }
    final String projectName = projectFile != null ? projectFile.getName() : project.getName();
    OCNewFileHelperUtil.fillCommonTemplateProperties(properties, projectName);

    final String organizationName = projectFile != null ? projectFile.getProjectObject().getOrganizationName() : null;
    if (organizationName != null) {
      properties.setProperty(ORGANIZATION_NAME_PROPERTY1, organizationName);
      properties.setProperty(ORGANIZATION_NAME_PROPERTY2, organizationName);
    }
  }

  @Override
  public void doCreateFiles(@NotNull Project project,
                            @NotNull PsiDirectory directory,
                            String @NotNull [] fileNames,
                            PsiFile @NotNull [] resultElements,
                            @Nullable DialogWrapper dialog,
                            @Nullable PsiFile sampleFile) {
    // Swift package files go through the common utility with a handler that changes no Xcode
    // project.
    if (dialog instanceof SwiftPackageCreateFileDialog) {
      OCNewFileHelperUtil.addCreatedFiles(directory, fileNames, resultElements, project, FunctionUtil.nullConstant());
      return;
    }
    final Pair<PBXGroup, List<PBXTarget>> groupAndTargets = getGroupAndTargets(dialog, sampleFile);
    if (groupAndTargets == null) return;

    final PBXGroup group = groupAndTargets.first;
    final List<PBXTarget> targets = groupAndTargets.second;
    // myProjectFile may have just been switched by getGroupAndTargets to the sample file's
    // project.
    final PBXProjectFileManipulator manipulator = myProjectFile.getManipulator(false);
    Function<VirtualFile, Void> fileHandler = file -> {
      manipulator.addFile(file.getPath(), targets.toArray(PBXTarget.EMPTY_ARRAY), group, false);
      return null;
    };
    // firePendingNotifications runs in finally, so notifications queued by files added before an
    // exception are still fired.
    try {
      OCNewFileHelperUtil.addCreatedFiles(directory, fileNames, resultElements, project, fileHandler);
    }
    finally {
      manipulator.firePendingNotifications();
    }
  }

}
