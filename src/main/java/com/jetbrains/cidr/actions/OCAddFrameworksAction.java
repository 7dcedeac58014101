/*
 * Lets the user add system frameworks and libraries to Xcode targets. It reads the build settings
 * of every resolve configuration of every target, takes their distinct base SDKs, and lists the
 * framework and library files of each SDK in sorted order, then the developer frameworks found
 * through each build setting, skipping any path already listed. After the chooser closes, the
 * chosen entries or browsed files are added to the selected targets through the project
 * manipulator and registered in the symbol tables cache.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.AppCodeFileSymbolTablesCacheUtil;
import com.jetbrains.cidr.lang.quickfixes.OCRegisterHeaderPathFix;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OCAddFrameworksAction extends OCBaseAddAction {
  public OCAddFrameworksAction() {
    super(AppCodeBundle.messagePointer("action.frameworks.libraries.text"),
          AppCodeBundle.messagePointer("action.add.frameworks.libraries.to.xcode.project.description"));
  }

  @Override
  protected void doPerform(@NotNull final Project project, @NotNull PBXProjectFile projectFile, DataContext dataContext) {
    final List<XCBuildSettings> buildSettingsList = new ArrayList<>();
    // A linked set keeps each SDK once, even when many configurations share it, in the order first
    // seen.
    final LinkedHashSet<AppleSdk> usedSdkSet = new LinkedHashSet<>();

    for (final PBXTarget eachTarget : projectFile.getTargets(null)) {
      for (final XCBuildConfiguration eachConfig : eachTarget.getBuildConfigurations()) {
        for (OCResolveConfiguration resolveConfig : XcodeMetaData.getAllResolveConfigurationsFor(eachConfig)) {
          XCBuildSettings buildSettings = XcodeMetaData.getBuildSettings(resolveConfig);
          // Configurations without build settings add neither settings nor an SDK.
          if (buildSettings != null) {
            buildSettingsList.add(buildSettings);
            ContainerUtil.addIfNotNull(usedSdkSet, buildSettings.getBaseSdk());
          }
        }
      }
    }

    List<AppleSdk> usedSdks = new ArrayList<>(usedSdkSet);
    // Sorted by AppleSdk's own ordering so the SDK sections appear in a stable order.
    Collections.sort(usedSdks);
    final List<OCFrameworkChooserObject> frameworks = new ArrayList<>();
    // Shared by all processors, so a path offered by an SDK is not listed again under developer
    // frameworks; the first label wins.
    final HashSet<String> usedFiles = new HashSet<>();

    for (AppleSdk eachSdk : usedSdks) {
      Processor<VirtualFile> processor =
        getProcessor(projectFile, frameworks, usedFiles, eachSdk.getDisplayName());
      eachSdk.processFrameworkFiles(processor);
      eachSdk.processLibraryFiles(processor);
    }

    for (XCBuildSettings buildSettings : buildSettingsList) {
      AppleSdk.processDeveloperFrameworkFiles(buildSettings,
                                              getProcessor(projectFile, frameworks, usedFiles,
                                                           AppCodeBundle.message("label.developer.frameworks")));
    }

    final OCFrameworksChooser chooser = new OCFrameworksChooser(frameworks.toArray(new OCFrameworkChooserObject[0]), project);

    chooser.setTitle(AppCodeBundle.message("select.frameworks.and.libraries"));
    chooser.show();

    List<PBXTarget> targetList = chooser.getSelectedTargets();
    // With no target selected nothing is added, whatever button closed the chooser.
    if (targetList.isEmpty()) {
      return;
    }
    final PBXTarget[] targets = targetList.toArray(PBXTarget.EMPTY_ARRAY);

    // exit code 3: the user browsed for files outside the offered list
    if (chooser.getExitCode() == 3) {
      for (VirtualFile file : chooser.getBrowsedFiles()) {
        ApplicationManager.getApplication().runWriteAction(() -> {
          // Browsed files are added by file and name, and their location goes into
          // FRAMEWORK_SEARCH_PATHS; listed items are added by name only.
          projectFile.getManipulator().addFrameworkOrLibrary(file, file.getName(), targets);
          OCRegisterHeaderPathFix.registerSearchPath(project, "FRAMEWORK_SEARCH_PATHS", file);
        });
        // The cache update runs outside the write action.
        AppCodeFileSymbolTablesCacheUtil.addFramework(project, file);
      }
    }
    else if (chooser.getExitCode() == 0) {
      final List<OCFrameworkChooserObject> selectedElements = chooser.getSelectedElements();
      // A null selection adds nothing.
      if (selectedElements == null) {
        return;
      }
      for (final OCFrameworkChooserObject element : selectedElements) {
        ApplicationManager.getApplication().runWriteAction(
          () -> projectFile.getManipulator().addFrameworkOrLibrary(element.getFile().getName(), targets));
        AppCodeFileSymbolTablesCacheUtil.addFramework(project, element.getFile());
      }
    }
  }

  private static Processor<VirtualFile> getProcessor(@NotNull final PBXProjectFile projectFile,
                                                     @NotNull final List<OCFrameworkChooserObject> frameworks,
                                                     @NotNull final Set<String> usedFiles,
                                                     @NotNull @NlsContexts.Label final String parent) {
    // Always returns true so the SDK walk goes on; add on the set returns false for a path already
    // seen, which skips duplicates.
    return file -> {
      if (usedFiles.add(file.getPath())) {
        frameworks.add(new OCFrameworkChooserObject(projectFile, file, parent));
      }
      return true;
    };
  }
}
