/*
 * Works out which `#include`/`#import` spellings can reach a header in an Xcode project, and
 * offers fixes that register a header search path when the header lives in another root project.
 * `processPathSpecificationToInclude` hands candidate `ImportSpecification`s to a `Processor`,
 * checking four sources in order: framework membership, the configuration's header roots,
 * cross-project lookup, then frameworks roots. Every step ends the search as soon as a call
 * returns false. `addHeaderSearchPath` and `getAddHeaderSearchPathFixes` both build
 * `OCRegisterHeaderPathFix` objects from `findInOtherProject` and the metadata. The only shared
 * state is the set of pending deferred fixes.
 */
package com.jetbrains.cidr.lang.autoImport;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCIncludeHelpers;
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration;
import com.jetbrains.cidr.lang.quickfixes.OCRegisterHeaderPathFix;
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.CustomHeadersRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.FrameworksRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.xcode.frameworks.LocalFramework;
import com.jetbrains.cidr.xcode.frameworks.ProjectHeadersRoot;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.lang.autoImport.OCAutoImportHelper.ImportSpecification.Kind.PROJECT_HEADER;
import static com.jetbrains.cidr.lang.autoImport.OCDefaultAutoImportHelper.processHeaderMapRoot;
import static com.jetbrains.cidr.lang.autoImport.OCDefaultAutoImportHelper.processImportSpecification;
import static com.jetbrains.cidr.lang.autoImport.OCDefaultAutoImportHelper.processIncludedHeadersRoot;
import static com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath.Kind.FRAMEWORKS;

public class AppCodeAutoImportHelper implements OCAutoImportHelper {
  /**
   * Holds "configuration id + header path" keys, each present only while its deferred fix is
   * queued by `addHeaderSearchPath`.
   */
  private final Set<String> myPendingHeaderPathFixes = new HashSet<>();

  @Override
  public boolean supports(@NotNull final OCResolveRootAndConfiguration rootAndConfiguration) {
    // The helper applies only to configurations that map to an Xcode build configuration.
    return XcodeMetaData.getBuildConfigurationFor(rootAndConfiguration.getConfiguration()) != null;
  }

  /**
   * Returning false means either the processor asked to stop or the header was ruled out; true
   * means the caller may keep collecting specifications from elsewhere.
   */
  @Override
  public boolean processPathSpecificationToInclude(@NotNull final Project project,
                                                   @Nullable final VirtualFile targetFile,
                                                   @NotNull final VirtualFile fileToImport,
                                                   @NotNull final OCResolveRootAndConfiguration rootAndConfig,
                                                   @NotNull final Processor<ImportSpecification> processor) {
    // Non-header files produce no specifications but return true, so other helpers are still
    // consulted.
    if (!OCFileTypeHelpers.isHeaderFile(fileToImport.getName())) return true;

    XcodeMetaData metaData = XcodeMetaData.getInstance(project);
    if (!metaData.isInitialized()) return true;

    AppleFramework framework = metaData.findContainingReferencedFramework(fileToImport);
    if (framework != null) {
      if (framework instanceof RealFramework) {
        // A real framework is imported through its main file when one exists, e.g. "Foo/Foo.h";
        // otherwise the header itself is used, e.g. "Foo/Bar.h".
        VirtualFile mainFile = ModuleMapUtil.getMainFile(framework);
        if (mainFile == null) {
          mainFile = fileToImport;
        }
        if (!processImportSpecification(framework.getName() + "/" + mainFile.getName(), FRAMEWORKS, processor)) return false;
      }
      else if (framework instanceof LocalFramework) {
        // For a framework built by a project target, the bare name "Bar.h" is offered as a project
        // header in two cases: the importer belongs only to that framework's target, or the bare
        // name already resolves from the target file. Otherwise "Foo/Bar.h" is offered as a
        // framework import.
        List<PBXTarget> importerTargets = metaData.getTargetsForFile(targetFile, null);
        PBXNativeTarget frameworkTarget = ((LocalFramework)framework).getTarget();

        OCIncludeSymbol.IncludePath includePath = new OCIncludeSymbol.IncludePath(fileToImport.getName(), false);
        if ((importerTargets.size() == 1 && importerTargets.get(0).equals(frameworkTarget)) ||
            (OCIncludeHelpers.resolveIncludedFile(rootAndConfig, targetFile, includePath, project) != null)
        ) {
          if (!processor.process(new ImportSpecification(fileToImport.getName(), PROJECT_HEADER))) return false;
        }
        else if (!processImportSpecification(framework.getName() + "/" + fileToImport.getName(), FRAMEWORKS, processor)) return false;
      }
    }
    else {
      // A header outside any referenced framework is ruled out when one of its targets is a
      // framework target that the importer's targets lack. Returning false here stops the whole
      // search, so no later root contributes.
      Set<PBXNativeTarget> importerTargets = new HashSet<>(metaData.getTargetsForFile(targetFile, PBXNativeTarget.class));
      for (PBXNativeTarget exporterTarget : metaData.getTargetsForFile(fileToImport, PBXNativeTarget.class)) {
        if (exporterTarget.isFramework() && !importerTargets.contains(exporterTarget)) {
          // The header belongs to a framework the importer's targets don't include
          return false;
        }
      }
    }

    // The pair must carry a configuration; without one this throws before any root is visited.
    final OCResolveConfiguration config = Objects.requireNonNull(rootAndConfig.getConfiguration());
    final HeadersSearchRoots searchRoots = config.
      getCompilerSettings(rootAndConfig.getKind(), rootAndConfig.getRootFile()).getHeadersSearchRoots();

    // Roots are visited in the order `getHeaderRoots` returns them, and each matching root may add
    // its own specification.
    for (final HeadersSearchRoot root : searchRoots.getHeaderRoots()) {
      if (root instanceof HeaderMapRoot) {
        if (!processHeaderMapRoot(project, fileToImport, (HeaderMapRoot)root, rootAndConfig, processor)) return false;
      }
      else if (root instanceof CustomHeadersRoot && ((CustomHeadersRoot)root).getHeaders().contains(fileToImport)) {
        // Headers listed by a custom root are offered by bare file name. A project headers root
        // forces the project-header kind, while other roots map their search path kind.
        final ImportSpecification spec = new ImportSpecification(
          fileToImport.getName(),
          root instanceof ProjectHeadersRoot ? PROJECT_HEADER : ImportSpecification.Kind.fromHeaderSearchPathKind(root.getKind()));

        if (!processor.process(spec))  return false;
      }
      else if (root instanceof IncludedHeadersRoot) {
        final VirtualFile rootBase = root.getVirtualFile();
        // The strict ancestor check requires the header to lie below the root directory, not to be
        // the root itself.
        if (rootBase != null && VfsUtilCore.isAncestor(rootBase, fileToImport, true)) {

          final boolean recursive = ((IncludedHeadersRoot)root).isRecursive();

          if (!processIncludedHeadersRoot(fileToImport, rootBase, recursive, root.getKind(), processor)) return false;
        }
      }
    }

    // A header whose closest root project differs from the importer's is offered as a user header
    // search path specification with the extra flag set.
    if (findInOtherProject(metaData, targetFile, fileToImport) != null){
      if (!processor.process(new ImportSpecification(fileToImport.getName(), ImportSpecification.Kind.USER_HEADER_SEARCH_PATH, true))) {
        return false;
      }
    }

    // For each frameworks root, tries ever longer path suffixes, "Bar.h", then "Headers/Bar.h",
    // then "Foo.framework/Headers/Bar.h", up to the file system root. It offers every suffix the
    // root resolves back to this same file, so several spellings can be offered.
    for(FrameworksRoot root : searchRoots.getFrameworksRoots()) {
      VirtualFile testFile = fileToImport;
      String tmpPath = testFile.getName();

      while (true) {
        VirtualFile resolvedFile = root.resolveHeader(tmpPath);
        if (resolvedFile != null && fileToImport.equals(resolvedFile)) {
          if (!processImportSpecification(tmpPath, FRAMEWORKS, processor)) return false;
        }

        testFile = testFile.getParent();
        // The loop ends once the parent chain runs out at the file system root.
        if (testFile == null) break;
        tmpPath = testFile.getName() + '/' + tmpPath;
      }
    }

    return true;
  }

  @Nullable
  private static PBXProjectFile findInOtherProject(@NotNull XcodeMetaData metaData,
                                                   final @Nullable VirtualFile targetFile,
                                                   final @Nullable VirtualFile includedFile) {
    // Returns the header's project only when both files resolve to root projects and those
    // projects differ; null if either lookup fails or both match.
    final PBXProjectFile currentProject = metaData.findClosestRootProject(targetFile);
    final PBXProjectFile includedProject = metaData.findClosestRootProject(includedFile);

    if (currentProject != null && includedProject != null && !currentProject.equals(includedProject)) {
      return includedProject;
    }

    return null;
  }

  @Override
  public void addHeaderSearchPath(@NotNull final Project project, @Nullable final VirtualFile targetFile, @NotNull final VirtualFile fileToImport) {
    XcodeMetaData metaData = XcodeMetaData.getInstance(project);
    if (!metaData.isInitialized()) return;

    final PBXProjectFile toInclude = findInOtherProject(metaData, targetFile, fileToImport);
    // Headers inside a workspace framework get no search path fix.
    if (toInclude != null && metaData.findContainingWorkspaceFramework(fileToImport) == null) {
      final OCResolveConfiguration configuration = OCInclusionContextUtil.getActiveConfiguration(targetFile, project);

      if (configuration != null) {
        // The same fix action is used whether it runs now or is deferred.
        Runnable runnable = () -> new OCRegisterHeaderPathFix(configuration, toInclude, fileToImport).invokeWithQuestion(project);
        Application application = ApplicationManager.getApplication();
        if (application.isWriteAccessAllowed()) {
          // The id and path are joined with no separator, so the key is just their concatenation.
          String key = configuration.getUniqueId() + fileToImport.getPath();
          // `add` returns false when the same pair is already queued, so repeated requests made
          // while it waits produce a single question.
          if (myPendingHeaderPathFixes.add(key)) {
            // While write access is held, the fix and its question are deferred with invokeLater
            // rather than run in place. The fix is skipped if the project is closed or
            // disposed by then.
            application.invokeLater(
              () -> {
                try {
                  if (project.isOpen() && !project.isDisposed()) runnable.run();
                }
                finally {
                  // The key is released once the queued call ends, so a later request for the same
                  // pair can queue again.
                  myPendingHeaderPathFixes.remove(key);
                }
              });
          }
        }
        else {
          // Without write access the fix and its question run at once on the calling thread.
          runnable.run();
        }
      }
    }
  }

  @Override
  public @NotNull Iterable<IntentionAction> getAddHeaderSearchPathFixes(@NotNull Project project,
                                                                        @NotNull VirtualFile targetFile,
                                                                        @NotNull String fileNameToImport) {
    XcodeMetaData metaData = XcodeMetaData.getInstance(project);
    // Uninitialized metadata yields no fixes rather than a partial list.
    if (!metaData.isInitialized()) return Collections.emptyList();

    SmartList<IntentionAction> result = new SmartList<>();
    // Each project is searched by file name. Copying the results into a set drops repeats within
    // one project, but the same file found through two projects yields two fixes.
    for (PBXProjectFile root : metaData.getAllProjects()) {
      List<VirtualFile> foundFiles = root.findFilesByName(fileNameToImport);
      for (VirtualFile foundFile : new THashSet<>(foundFiles)) {

        result.add(new OCRegisterHeaderPathFix(
          OCInclusionContextUtil.getActiveConfiguration(targetFile, project),
          root,
          foundFile
        ));
      }
    }
    // The list may be empty when no project has a file with that name.
    return result;
  }
}
