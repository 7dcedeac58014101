package com.jetbrains.cidr.lang.refactoring.move.handlers;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.refactoring.copy.CopyHandlerDelegateBase;
import com.jetbrains.cidr.lang.refactoring.move.OCCopyMoveProcessor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Copies files and directories, and groups with their folders, into a directory, then adds the
 * copies to the project model's group of that directory, in the targets of the originals.
 */
public abstract class OCCopyFilesHandlerDelegate<M, R, G, P> extends CopyHandlerDelegateBase {
  protected abstract boolean skipElement(@Nullable PsiElement element);

  protected abstract void addFiles(PsiDirectory targetDir, G targetRef, List<VirtualFile> newFiles, Set<String> targets);

  /** Adds the names of the targets the reference is a member of. */
  protected abstract void addTargets(Set<String> targets, R ref);

  protected abstract OCCopyMoveProcessor.Helper<M, R, G, P> getHelper();

  @Override
  public boolean canCopy(PsiElement[] elements, boolean fromUpdate) {
    if (elements.length == 0) return false;
    OCCopyMoveProcessor.Helper<M, R, G, P> helper = getHelper();
    for (PsiElement element : elements) {
      if (skipElement(element) || fileItem(helper, element) == null) return false;
    }
    return true;
  }

  /** The file or directory to copy for the element: a group gives its folder. */
  @Nullable
  private static PsiFileSystemItem fileItem(OCCopyMoveProcessor.Helper<?, ?, ?, ?> helper, PsiElement element) {
    PsiElement item = helper.isGroupElement(element) ? helper.targetDirectoryFor(element) : element;
    return item instanceof PsiFileSystemItem && ((PsiFileSystemItem)item).getVirtualFile() != null ? (PsiFileSystemItem)item : null;
  }

  /**
   * Copies what may go into the directory (nothing into itself, no name that is there already);
   * the copies join the model only where the directory has a group that takes files.
   */
  @Override
  public void doCopy(PsiElement[] elements, @Nullable PsiDirectory targetDir) {
    if (targetDir == null) return;
    OCCopyMoveProcessor.Helper<M, R, G, P> helper = getHelper();
    Project project = targetDir.getProject();
    List<VirtualFile> newFiles = new ArrayList<>();
    Set<String> targets = new LinkedHashSet<>();
    try {
      WriteAction.run(() -> {
        for (PsiElement element : elements) {
          PsiFileSystemItem item = skipElement(element) ? null : fileItem(helper, element);
          if (item == null) continue;
          VirtualFile source = item.getVirtualFile();
          if (OCCopyMoveProcessor.checkOperationIsValid(item, targetDir, source.getName(), true, false) != null) continue;
          VirtualFile copy = VfsUtil.copy(this, source, targetDir.getVirtualFile());
          if (copy == null) continue;
          newFiles.add(copy);
          P sourceProject = source.getParent() == null ? null : helper.getProjectFile(project, source.getParent());
          if (sourceProject == null) continue;
          for (R ref : helper.findReferences(source, sourceProject)) {
            addTargets(targets, ref);
          }
        }
      });
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (newFiles.isEmpty()) return;
    P targetProject = helper.getProjectFile(project, targetDir.getVirtualFile());
    if (targetProject == null) return;
    G targetGroup = helper.getTargetGroup(helper.findReferences(targetDir.getVirtualFile(), targetProject), null);
    if (helper.badTargetGroup(targetGroup)) return;
    addFiles(targetDir, targetGroup, newFiles, targets);
  }
}
