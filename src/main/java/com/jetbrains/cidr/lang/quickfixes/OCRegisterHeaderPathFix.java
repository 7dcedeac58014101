/*
 * Builds a quick fix that adds a project-relative header search path to the Xcode build settings.
 * Each constructor computes the path once through getPathToAdd and stores it. A null path means
 * the fix is not offered and every entry point returns early. The path is appended through
 * doAddSetting, either directly from the quick fix or after a yes/no dialog in invokeWithQuestion.
 * doAddSetting writes it into every build configuration of the currently selected configuration's
 * target.
 */
package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildConfigurationManager;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCRegisterHeaderPathFix extends OCQuickFix {
                         /**
                          * Setting name used in the displayed texts and by the project-based
                          * constructor.
                          */
                         private static final @NlsSafe String DEFAULT_OPTION = "USER_HEADER_SEARCH_PATHS";

  /**
   * Null when getPathToAdd found no usable path; isAvailable and both add paths rely on this.
   */
  private final @NlsSafe String myPathToAdd;
                         private final @NlsSafe String myPathSetting;

  public OCRegisterHeaderPathFix(final @NotNull VirtualFile baseDir, final @NotNull Project project, final @NotNull String pathSetting) {
    // No included file is passed, so the already-covered check in getPathToAdd is skipped and only
    // the configuration and relative path decide the result.
    myPathToAdd = getPathToAdd(null, baseDir, null, project);
    myPathSetting = pathSetting;
  }

  public OCRegisterHeaderPathFix(@Nullable final OCResolveConfiguration preselectedConfiguration, final @NotNull PBXProjectFile linkedProject,
                                 @Nullable final VirtualFile includedFile) {
    myPathToAdd = getPathToAdd(preselectedConfiguration, linkedProject.getBaseDir(), includedFile, linkedProject.getProject());
    myPathSetting = DEFAULT_OPTION;
  }

  @Override
  protected String getTextInternal() {
    return AppCodeBundle.message("intention.name.add.to", myPathToAdd, DEFAULT_OPTION);
  }

  @Override
  public @NotNull String getFamilyName() {
    return AppCodeBundle.message("quickfixes.modify.0", DEFAULT_OPTION);
  }

  @Override
  public boolean isAvailable() {
    return myPathToAdd != null;
  }

  @Override
  protected void invoke(final PsiFile file, final @NotNull Project project) {
    doAddSetting(file.getProject());
    // Restarting analysis of the file lets the include be re-resolved against the updated search
    // paths.
    DaemonCodeAnalyzer.getInstance(file.getProject()).restart(file);
  }

  @Override
  public boolean startInWriteAction() {
    // doAddSetting opens its own write action, and invokeWithQuestion shows a modal dialog, which
    // must not run inside a write action.
    return false;
  }

  /**
   * Returns "${PROJECT_DIR}/" plus the path of baseDir relative to the directory holding the
   * .xcodeproj. It returns null when no Xcode build configuration matches, when a configured
   * search path already contains includedFile, or when no relative path can be built.
   */
  private static @Nullable
  @NlsSafe String getPathToAdd(@Nullable final OCResolveConfiguration preselectedConfiguration,
                               final @NotNull VirtualFile baseDir,
                               final @Nullable VirtualFile includedFile,
                               final @NotNull Project project) {

    OCResolveConfiguration configuration = preselectedConfiguration;
    // Without a caller-chosen configuration, the preselected one is computed from all workspace
    // configurations.
    if (configuration == null) {
      List<OCResolveConfiguration> configurations = OCWorkspace.getInstance(project)
        .getConfigurations();
      configuration = OCInclusionContextUtil.computePreselectedConfiguration(project,
                                                        configurations);
    }
    final XCBuildConfiguration buildConfig = XcodeMetaData.getBuildConfigurationFor(configuration);
    if (buildConfig == null) return null;

    for (HeadersSearchPath path : XcodeMetaData.getInstance(project)
      .getConfigurationHeaderSearchPaths(configuration)) {
      // If the header is already reachable through an existing search path, adding another would
      // be redundant, so no fix is offered.
      if (includedFile != null && path.isAncestorOf(includedFile, true)) {
        return null;
      }
    }

    final VirtualFile projectBase = buildConfig.getFile().getXcodeProjFile().getParent();
    final String relativePath = VfsUtilCore.findRelativePath(projectBase, baseDir, '/');

    if (relativePath == null) {
      return null;
    }

    // Example: .xcodeproj in /work/App and baseDir /work/App/Sources/Inc give "Sources/Inc" and
    // the result "${PROJECT_DIR}/Sources/Inc".
    return "${PROJECT_DIR}" + "/" + relativePath;
  }

  public void invokeWithQuestion(final Project project) {
    if (myPathToAdd == null) {
      return;
    }

    final int answer = MessageDialogBuilder.yesNo(AppCodeBundle.message("quickfixes.modify.search.paths"),
                                    AppCodeBundle.message("do.you.want.to.add.0.to.1", myPathToAdd, DEFAULT_OPTION)).show();

    // Any answer other than Yes, including closing the dialog, leaves the settings unchanged.
    if (answer != Messages.YES) {
      return;
    }

    doAddSetting(project);
  }

  private void doAddSetting(final Project project) {
    if (myPathToAdd == null) {
      return;
    }

    ApplicationManager.getApplication().runWriteAction(() -> {
      final BuildConfiguration configuration =
        BuildConfigurationManager.getInstance(project).getSelectedConfiguration();
      if (configuration == null) return;
      // The processor always returns true, so each build configuration of the target is updated,
      // not just the selected one. A configuration that is not selected, such as Release, also
      // gets the path.
      ContainerUtil.process(configuration.getTarget().getBuildConfigurations(), (Processor<XCBuildConfiguration>)config -> {
        final BuildSetting buildSetting = XCBuildSettings.getRawBuildSettings(config).getBuildSetting(
                                             myPathSetting);
        // The raw setting is read, extended and written back. Without setBuildSetting the appended
        // value would not be stored in the configuration.
        buildSetting.appendUnresolvedPathList(myPathToAdd, true);
        config.setBuildSetting(buildSetting);
        return true;
      });
    });
  }

  /**
   * Adds the included file's parent directory to the given setting at once, without asking and
   * without the already-covered check.
   */
  public static void registerSearchPath(final Project project, final String pathSetting, final @NotNull VirtualFile includedFile) {
    final OCRegisterHeaderPathFix fix = new OCRegisterHeaderPathFix(includedFile.getParent(), project, pathSetting);
    fix.doAddSetting(project);
  }
}
