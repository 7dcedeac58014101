/*
 * Adapts the generic move-files refactoring to Xcode projects. Before a move or a move check,
 * group PSI elements are replaced by the directories backing them. A move is refused when every
 * source lies in a Swift package and the target is absent or also in one. Project-model changes go
 * through the manipulator: each reference is relocated by a deep copy into the target group,
 * sources owned by another project file make the user pick targets, and files outside the project
 * are added through the add-files action.
 */
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.actions.ChooseGroupAndTargetsDialog;
import com.jetbrains.cidr.actions.OCAddFilesToProjectAction;
import com.jetbrains.cidr.actions.OCChangeTargetAction;
import com.jetbrains.cidr.lang.refactoring.move.OCCopyMoveProcessor;
import com.jetbrains.cidr.lang.refactoring.move.handlers.OCMoveFilesHandlerDelegate;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppCodeMoveFilesHandlerDelegate
  extends OCMoveFilesHandlerDelegate<PBXProjectFileManipulator,
                                       PBXReference, PBXGroup, PBXProjectFile,
                                       PBXProjectFileManipulator.ReferenceTargetProvider,
                                       PBXProjectFileManipulator.ReferencePathProvider> {

  /**
   * Only a PbxGroupPsiElement is replaced, by its group's directory PSI element; anything else,
   * including null, comes back unchanged.
   */
  private static PsiElement groupToDirectory(PsiElement targetContainer) {
    if (targetContainer instanceof PbxGroupPsiElement) {
      targetContainer = ((PbxGroupPsiElement)targetContainer).getGroup().getDirectoryPsiElement();
    }
    return targetContainer;
  }

  @Override
  public PsiElement @Nullable [] adjustForMove(Project project, PsiElement[] sourceElements, PsiElement targetElement) {
    // Copy-on-write: rv stays the caller's array until some element actually changes, so the input
    // is never modified and nothing is copied when no element is a group. For [file, group, file],
    // one copy is made at index 1 and only that slot is replaced.
    PsiElement[] rv = sourceElements;
    for (int i = 0; i < sourceElements.length; i++) {
      PsiElement se = rv[i];
      PsiElement adjusted = groupToDirectory(se);
      // Reference comparison, so only an element that groupToDirectory really swapped triggers the
      // copy.
      if (adjusted != se) {
        if (rv == sourceElements) {
          rv = new PsiElement[rv.length];
          System.arraycopy(sourceElements, 0, rv, 0, rv.length);
        }
        rv[i] = adjusted;
      }
    }

    // canMove reads a null result from here as a cue to check the unadjusted elements instead.
    return super.adjustForMove(project, rv, targetElement);
  }

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    // With no elements, the Swift-package test and the adjustment are skipped and only the base
    // check runs.
    if (elements.length > 0) {
      Project project = elements[0].getProject();
      // Checked before any adjustment, so such a move is refused whatever the base class would
      // allow.
      if (isMoveBetweenSwiftPackages(elements, targetContainer, project)) return false;

      PsiElement[] adjusted = adjustForMove(project, elements, targetContainer);
      if (adjusted != null) {
        // The target is mapped the same way, so a group target is checked as its directory.
        return super.canMove(adjusted, groupToDirectory(targetContainer), reference);
      }
    }
    return super.canMove(elements, targetContainer, reference);
  }

  /**
   * True only when every element's file comes from a Swift package and the target is either null
   * or also inside one; a move with any element outside a package is not blocked here.
   */
  private static boolean isMoveBetweenSwiftPackages(PsiElement[] elements, @Nullable PsiElement targetContainer, @NotNull Project project) {
    var workspace = SwiftPackageManagerWorkspace.getInstance(project);
    var targetVirtualFile = PsiUtilCore.getVirtualFile(targetContainer);

    return (targetContainer == null || workspace.isFileFromSwiftPackage(targetVirtualFile)) &&
           ContainerUtil.all(Arrays.asList(elements),
                             element -> workspace.isFileFromSwiftPackage(PsiUtilCore.getVirtualFile(element)));
  }

  @Override
  protected @NotNull List<PBXProjectFileManipulator.CopyResult> moveReference(@NotNull PBXProjectFileManipulator manipulator,
                                                                              @NotNull PBXReference sourceRef,
                                                                              @NotNull PBXProjectFileManipulator.ReferencePathProvider pathProvider,
                                                                              @NotNull PBXGroup targetGroup,
                                                                              @NotNull PBXProjectFileManipulator.ReferenceTargetProvider targetProvider) {
    // A move is expressed as a deep copy of this one reference into targetGroup, with its path and
    // target membership supplied by the two providers.
    return manipulator.deepCopyReferences(Collections.singletonList(new PBXProjectFileManipulator.CopyInfo(sourceRef, pathProvider, targetProvider)), targetGroup, true);
  }

  @Override
  protected @Nullable PBXProjectFileManipulator.ReferenceTargetProvider getTargetProvider(@NotNull List<PBXReference> sourceRefs, @NotNull PBXGroup targetGroup) {
    // Identity comparison of owning project files: if any source belongs to a project file other
    // than the target group's, its targets cannot carry over as they are, so the user is asked,
    // and a cancelled dialog yields null. An empty list or one sharing the file keeps the identity
    // provider.
    for (PBXReference sourceRef : sourceRefs)
      if (sourceRef.getFile() != targetGroup.getFile()) {
        final var chosen = askForTargets(sourceRefs, targetGroup);
        return chosen == null ? null : PBXProjectFileManipulator.ReferenceTargetProvider.forTargets(chosen);
      }

    return PBXProjectFileManipulator.ReferenceTargetProvider.id();
  }

  private static PBXTarget @Nullable [] askForTargets(@NotNull List<PBXReference> srcRefs, @NotNull PBXGroup dstGroup) {
    final var pbxProjectFile = dstGroup.getFile();
    final List<String> initialTargets = new ArrayList<>();
    final List<String> ambiguousTargets = new ArrayList<>();

    OCChangeTargetAction.collectTargets(srcRefs, initialTargets, ambiguousTargets);
    // Only targets shared by every source are preselected; targets that only some sources belong
    // to are left out of the preselection.
    final Set<String> intersection = new HashSet<>(initialTargets);

    // Targets are offered from the destination's project file, where the copied references will
    // live; the set removes duplicates from initialTargets, and the chosen targets are returned as
    // an array, or null if the dialog gives no result.
    final var dialogResult = OCChangeTargetAction.askForTargets(pbxProjectFile,
                                                                AppCodeBundle.message("select.targets"),
                                                                intersection,
                                                                Collections.emptySet(),
                                                                true);
    return (dialogResult == null) ? null : dialogResult.getChosenTargets();
  }

  @Override
  protected void addFiles(Project project,
                          PBXProjectFile xcodeFile,
                          List<VirtualFile> notInProjectFiles,
                          PBXGroup dstGroup,
                          PsiDirectory dstDirectory) {
    // Only the files not yet in the project are passed on, to be registered under dstGroup inside
    // dstDirectory.
    OCAddFilesToProjectAction.addFiles(notInProjectFiles, xcodeFile, dstDirectory, dstGroup, project);
  }

  @Override
  protected void removePaths(Set<String> sourcePaths, PBXProjectFile xcodeFile) {
    // Entries are removed from the project file by their resolved paths, which getPath supplies.
    xcodeFile.getManipulator().remove(sourcePaths);
  }

  @Override
  protected boolean isValid(PBXReference sourceRef) {
    // Only physical references count as valid sources.
    return sourceRef.isPhysical();
  }

  @Override
  protected String getPath(PBXReference sourceRef) {
    return sourceRef.resolvePath();
  }

  @Override
  protected PsiFileSystemItem findPsiFileItemToMove(PBXReference sourceRef) {
    // When the reference resolves to a group's PSI element, the directory behind that group is
    // what actually gets moved.
    return (PsiFileSystemItem)groupToDirectory(sourceRef.findPsiElement());
  }

  @Override
  protected PBXProjectFileManipulator.ReferencePathProvider getReferencePathProviderForCopying(String dstPath, String srcPath) {
    // The argument order flips here: this method receives the destination first, while forCopying
    // takes the source path first.
    return PBXProjectFileManipulator.ReferencePathProvider.forCopying(srcPath, dstPath);
  }

  @Override
  protected PBXProjectFileManipulator.ReferencePathProvider getIdPathProvider() {
    // The identity provider leaves reference paths as they are.
    return PBXProjectFileManipulator.ReferencePathProvider.id();
  }

  protected boolean isFilesView(Project project) {
    // The current view counts as the files view only when its id equals this exact string.
    return "Cidr.FilesView".equals(ProjectView.getInstance(project).getCurrentViewId());
  }

  protected boolean skipElement(PsiElement element) {
    // Only groups flagged virtual are skipped; real groups and every other kind of element are
    // kept.
    return element instanceof PbxGroupPsiElement && ((PbxGroupPsiElement)element).getGroup().isVirtual();
  }

  protected OCCopyMoveProcessor.Helper<PBXProjectFileManipulator, PBXReference, PBXGroup, PBXProjectFile> getHelper() {
    return new AppCodeCopyMoveHelper();
  }
}
