/*
 * Fills an OCRootsSynchronizer.RootsInfo from Xcode metadata. fillRoots adds watched paths (the
 * project or workspace file and the build dirs), then runs fillContentRoots and fillResolveRoots,
 * and finally appends the source, library and exclude roots set in the project's
 * CidrRootConfiguration. Content roots come from the workspace file, the directory store of a
 * directory-based project, each project's base dir and .xcodeproj, absolute non-product reference
 * paths and the workspace's non-project items. Resolve roots come from build settings, with a
 * canonical file set removing duplicates within each build configuration. shouldUpdateRootsFor
 * exposes the same reference filters to callers.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.project.ProjectKt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.project.CidrRootConfiguration;
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer;
import com.jetbrains.swift.bridging.SwiftBridgingUtil;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Constructs {@link com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.RootsInfo} with all the information about project and resolve roots
 *
 */
public final class XcodeRootsCollector {
  /**
   * Only adds to the collections of info and never clears them.
   */
  public static void fillRoots(@NotNull XcodeMetaData metadata, @NotNull OCRootsSynchronizer.RootsInfo info) {
    final var projectPath = metadata.getProjectOrWorkspaceFilePath();
    // When there is no project or workspace file path, nothing is watched for it.
    if (projectPath != null) {
      info.watchRoots.add(new File(projectPath));
    }
    info.watchRoots.addAll(metadata.getProjectBuildDirs());

    fillContentRoots(metadata, info);
    fillResolveRoots(metadata, info);

    // The project's explicitly configured roots are appended after all the derived ones.
    final var settings = CidrRootConfiguration.getInstance(metadata.getProject());
    info.explicitSourceFolders.addAll(settings.getSourceRoots());
    info.explicitLibraryRoots.addAll(settings.getLibraryRoots());
    info.explicitExcludeFolders.addAll(settings.getExcludeRoots());
  }

  private static void fillContentRoots(@NotNull XcodeMetaData metadata, @NotNull OCRootsSynchronizer.RootsInfo info) {
    final var projects = metadata.getAllProjects();
    final var workspaceFile = metadata.getWorkspaceFile();

    // virtualToIoFile goes through addAllNotNull, so a file with no I/O counterpart is not added.
    if (workspaceFile != null) {
      ContainerUtil.addAllNotNull(info.contentRoots, VfsUtilCore.virtualToIoFile(workspaceFile.getXCWorkspaceFile()));
    }

    // Only directory-based projects have a store directory, and only a non-null store path is
    // added as a content root.
    if (ProjectKt.isDirectoryBased(metadata.getProject())) {
      final var path = ProjectKt.getStateStore(metadata.getProject()).getDirectoryStorePath();
      if (path != null) {
        info.contentRoots.add(path.toFile());
      }
    }

    for (var projectFile : projects) {
      ContainerUtil.addAllNotNull(info.contentRoots, VfsUtilCore.virtualToIoFile(projectFile.getBaseDir()));
      ContainerUtil.addAllNotNull(info.contentRoots, VfsUtilCore.virtualToIoFile(projectFile.getXcodeProjFile()));

      for (var reference : projectFile.getAllReferences()) {
        if (reference.isProductReference()) {
          continue;
        }

        final var referencePath = reference.resolvePath();
        // A reference that resolves to no path, or whose file type is a framework wrapper, adds
        // nothing.
        if (referencePath == null || !isContentFile(reference)) {
          continue;
        }

        final var file = new File(referencePath);
        // A relative path is dropped. An absolute path that is also a physical, non-directory file
        // reference is recorded as a source file too.
        if (file.isAbsolute()) {
          ContainerUtil.addAllNotNull(info.contentRoots, file);
          if (isSourceFile(reference)) {
            ContainerUtil.addAllNotNull(info.sourceFiles, file);
          }
        }
      }
    }

    final var rootsWorkspaceFile = metadata.getWorkspaceFile();
    if (rootsWorkspaceFile != null) {
      // Workspace items that are projects are skipped, and every other root item is added as a
      // content root directly.
      for (var rootItem : rootsWorkspaceFile.getRootItems()) {
        if (rootItem.isProject()) {
          continue;
        }
        info.contentRoots.add(rootItem.getFile());
      }
    }
  }

  private static void fillResolveRoots(@NotNull XcodeMetaData metadata, @NotNull OCRootsSynchronizer.RootsInfo info) {
    // The canonical set counts two spellings of one path once. It is cleared for each build
    // configuration, so it removes duplicates only among that configuration's resolve
    // configurations.
    final var seenFiles = FileCollectionFactory.createCanonicalFileSet();

    for (var buildConfig : metadata.getBuildConfigurations()) {
      seenFiles.clear();

      for (var config : metadata.getAllResolveConfigurations(buildConfig)) {
        final var buildSettings = XcodeMetaData.getBuildSettings(config);
        // A configuration without build settings is skipped entirely, including the Swift header
        // step.
        if (buildSettings == null) {
          continue;
        }

        fillBuildDir(buildSettings, "OBJROOT", info, seenFiles);
        fillBuildDir(buildSettings, "SYMROOT", info, seenFiles);

        // Derived source dirs are added without the seenFiles check.
        info.generatedSourceFiles.addAll(buildSettings.getDerivedSourcesDirs());

        final var headerName = SwiftBridgingUtil.getSwiftInterfaceHeaderName(config);
        if (headerName == null) {
          continue;
        }

        // The generated Swift interface header is DerivedFilesDir/headerName. It is excluded once
        // per build configuration, because seenFiles.add returns false for a repeat.
        final var interfaceHeader = new File(buildSettings.getDerivedFilesDir(), headerName);
        if (seenFiles.add(interfaceHeader)) {
          info.explicitExcludeFolders.add(interfaceHeader);
        }
      }
    }
  }

  /**
   * Resolves the named setting to an absolute file and adds it to additionalBuildDirs only if
   * seenFiles lacks it. The same set also guards the Swift header excludes.
   */
  private static void fillBuildDir(@NotNull XCBuildSettings buildSettings, @NotNull String settingName, @NotNull OCRootsSynchronizer.RootsInfo info,
                                   @NotNull Set<File> seenFiles) {
    final var file = buildSettings.getBuildSetting(settingName).getAbsoluteFile();
    if (seenFiles.add(file)) {
      info.additionalBuildDirs.add(file);
    }
  }

  /**
   * True for any reference that fillContentRoots would treat as content or as a source file.
   */
  public static boolean shouldUpdateRootsFor(@NotNull PBXReference ref) {
    return isContentFile(ref) || isSourceFile(ref);
  }

  private static boolean isSourceFile(@NotNull PBXReference ref) {
    // Only a physical PBXFileReference that is not a directory counts.
    return ref instanceof PBXFileReference && ref.isPhysical() && !ref.isDirectoryRef();
  }

  private static boolean isContentFile(@NotNull PBXReference ref) {
    final var fileType = ref.getFileType();
    // A reference with no file type counts as content, and only framework wrappers are excluded.
    return fileType == null || !fileType.isFrameworkWrapper();
  }
}
