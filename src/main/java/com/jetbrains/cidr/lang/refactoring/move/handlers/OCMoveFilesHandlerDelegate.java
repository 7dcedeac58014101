/*
 * Moves files, directories and group items into a target directory on disk, and moves their
 * references into the target group of the project model. doMove first resolves the target
 * directory, group and project file through the helper. It then collects each source reference
 * with the project file that holds it, plus the names of files that no project holds. It stops
 * before any change if one item may not go to the target or the user cancels the choice of
 * targets. Otherwise it records the source paths, moves the items on disk through the superclass,
 * moves each reference and adds the unheld files inside one manipulation of the target project,
 * and at the end removes the paths left in other project files.
 */
package com.jetbrains.cidr.lang.refactoring.move.handlers;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesHandler;
import com.jetbrains.cidr.lang.refactoring.move.OCCopyMoveProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves files and directories, and groups with their folders, into a directory or a group: the
 * files move on disk, and their references move into the target group of the project model (M
 * manipulates the model, R is a reference, G a group, P a project file, TP gives the targets of a
 * moved reference and PP its path).
 */
public abstract class OCMoveFilesHandlerDelegate<M, R, G, P, TP, PP> extends MoveFilesOrDirectoriesHandler {
  /**
   * Called once per collected reference, between getManipulator and completeManipulation. The
   * target provider is never null there, since the loop only runs when getTargetProvider was asked
   * and gave an answer.
   */
  @NotNull
  protected abstract List<?> moveReference(@NotNull M manipulator,
                                           @NotNull R sourceRef,
                                           @NotNull PP pathProvider,
                                           @NotNull G targetGroup,
                                           @NotNull TP targetProvider);

  /** The targets the moved references get; null when the user cancels. */
  @Nullable
  protected abstract TP getTargetProvider(@NotNull List<R> sourceRefs, @NotNull G targetGroup);

  /**
   * Receives the files that no project held before the move. They are looked up by name in the
   * target directory afterwards, inside the same manipulation as the moved references.
   */
  protected abstract void addFiles(Project project, P xcodeFile, List<VirtualFile> notInProjectFiles, G dstGroup, PsiDirectory dstDirectory);

  /**
   * Called once per project file whose references stay behind, with the paths those references had
   * before the move.
   */
  protected abstract void removePaths(Set<String> sourcePaths, P xcodeFile);

  /**
   * Only references that pass this are collected for a plain file; a file with none counts as held
   * by no project.
   */
  protected abstract boolean isValid(R sourceRef);

  protected abstract String getPath(R sourceRef);

  /**
   * For a group element, the item that moves on disk along with its reference; null moves the
   * reference alone.
   */
  protected abstract PsiFileSystemItem findPsiFileItemToMove(R sourceRef);

  protected abstract PP getReferencePathProviderForCopying(String dstPath, String srcPath);

  protected abstract PP getIdPathProvider();

  protected abstract boolean skipElement(PsiElement element);

  protected abstract OCCopyMoveProcessor.Helper<M, R, G, P> getHelper();

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    OCCopyMoveProcessor.Helper<M, R, G, P> helper = getHelper();
    // No container, or a container with no directory, ends the move with nothing changed.
    PsiDirectory targetDir = targetContainer == null ? null : helper.targetDirectoryFor(targetContainer);
    if (targetDir == null) return;
    VirtualFile targetFile = targetDir.getVirtualFile();
    G targetGroup;
    P targetProject;
    if (helper.isGroupElement(targetContainer)) {
      Pair<G, P> pair = helper.takeFromGroupElement(targetContainer);
      targetGroup = pair.first;
      targetProject = pair.second;
    }
    else {
      targetProject = helper.getProjectFile(project, targetFile);
      // Outside a group, the target group comes from the references that the target directory's
      // own project file holds for it. No project file means no group, so references are only
      // removed from their project files and never moved.
      targetGroup = targetProject == null ? null : helper.getTargetGroup(helper.findReferences(targetFile, targetProject), null);
    }
    if (targetGroup != null && helper.badTargetGroup(targetGroup)) return;

    // The references to move, each with its project file, and the files no project holds.
    Map<R, P> sourceRefs = new LinkedHashMap<>();
    List<PsiElement> toMove = new ArrayList<>();
    List<String> notInProjectNames = new ArrayList<>();
    for (PsiElement element : elements) {
      if (skipElement(element)) continue;
      if (helper.isGroupElement(element)) {
        R ref = helper.getSourceRefFromGroupElement(element, targetGroup);
        if (ref == null) continue;
        // A group element's reference is paired with the project file of that element, not the one
        // found for the target.
        sourceRefs.put(ref, helper.takeFromGroupElement(element).second);
        PsiFileSystemItem item = findPsiFileItemToMove(ref);
        if (item != null) toMove.add(item);
        continue;
      }
      if (!(element instanceof PsiFileSystemItem) || ((PsiFileSystemItem)element).getVirtualFile() == null) continue;
      VirtualFile file = ((PsiFileSystemItem)element).getVirtualFile();
      toMove.add(element);
      P sourceProject = file.getParent() == null ? null : helper.getProjectFile(project, file.getParent());
      boolean inProject = false;
      if (sourceProject != null) {
        // Every valid reference that the parent directory's project file holds for the file is
        // collected; the map keeps each reference once.
        for (R ref : helper.findReferences(file, sourceProject)) {
          if (!isValid(ref)) continue;
          sourceRefs.put(ref, sourceProject);
          inProject = true;
        }
      }
      if (!inProject) notInProjectNames.add(file.getName());
    }
    // Nothing moves when one of the files may not go there (into itself, or onto a file of its name).
    for (PsiElement item : toMove) {
      VirtualFile file = ((PsiFileSystemItem)item).getVirtualFile();
      // Items already in the target directory are not checked because they do not move. Any other
      // item that is refused cancels everything before the disk or the model changes.
      if (!targetFile.equals(file.getParent()) &&
          OCCopyMoveProcessor.checkOperationIsValid(item, targetDir, file.getName(), false, false) != null) {
        return;
      }
    }

    List<R> refs = new ArrayList<>(sourceRefs.keySet());
    TP targetProvider = null;
    if (targetGroup != null && !refs.isEmpty()) {
      targetProvider = getTargetProvider(refs, targetGroup);
      // A null provider means the user cancelled; nothing has moved yet.
      if (targetProvider == null) return;
    }
    // Paths are read before the disk move, so the later steps use where each reference pointed
    // before the files moved.
    Map<R, String> sourcePaths = new LinkedHashMap<>();
    for (R ref : refs) {
      sourcePaths.put(ref, getPath(ref));
    }

    List<PsiElement> moving = new ArrayList<>();
    for (PsiElement item : toMove) {
      if (!targetFile.equals(((PsiFileSystemItem)item).getVirtualFile().getParent())) moving.add(item);
    }
    if (!moving.isEmpty()) super.doMove(project, moving.toArray(PsiElement.EMPTY_ARRAY), targetDir, null);

    if (targetGroup != null) {
      M manipulator = helper.getManipulator(targetProject);
      try {
        for (R ref : refs) {
          String srcPath = sourcePaths.get(ref);
          // Example: srcPath "/work/res/a.png" gives srcDir "/work/res". If the target directory
          // is "/work/res", the identity provider is used; otherwise a copying provider from
          // "/work/res" to the target path is used. A path with no slash, or with only a leading
          // one, also takes the identity provider.
          int slash = srcPath == null ? -1 : srcPath.lastIndexOf('/');
          String srcDir = slash > 0 ? srcPath.substring(0, slash) : null;
          PP pathProvider = srcDir == null || srcDir.equals(targetFile.getPath())
                            ? getIdPathProvider()
                            : getReferencePathProviderForCopying(targetFile.getPath(), srcDir);
          moveReference(manipulator, ref, pathProvider, targetGroup, targetProvider);
        }
        List<VirtualFile> notInProjectFiles = new ArrayList<>();
        for (String name : notInProjectNames) {
          VirtualFile moved = targetFile.findChild(name);
          if (moved != null) notInProjectFiles.add(moved);
        }
        if (!notInProjectFiles.isEmpty()) addFiles(project, targetProject, notInProjectFiles, targetGroup, targetDir);
      }
      finally {
        // Runs even when a step above throws, so the manipulation of the target project is always
        // completed.
        helper.completeManipulation(manipulator);
      }
    }
    // References of other project files than the target's stay behind there and are removed.
    Map<P, Set<String>> leftBehind = new LinkedHashMap<>();
    for (Map.Entry<R, P> each : sourceRefs.entrySet()) {
      String path = sourcePaths.get(each.getKey());
      // Without a target group, every collected reference is removed from its project file. With
      // one, only references held by a project file other than the target's are removed.
      if (path != null && each.getValue() != null && (targetGroup == null || !Objects.equals(each.getValue(), targetProject))) {
        leftBehind.computeIfAbsent(each.getValue(), p -> new HashSet<>()).add(path);
      }
    }
    for (Map.Entry<P, Set<String>> each : leftBehind.entrySet()) {
      removePaths(each.getValue(), each.getKey());
    }
    if (callback != null) callback.refactoringCompleted();
  }
}
