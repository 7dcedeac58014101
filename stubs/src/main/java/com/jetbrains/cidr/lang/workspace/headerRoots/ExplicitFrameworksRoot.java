// Stand-in for the C/C++ language engine's ExplicitFrameworksRoot: a frameworks root made of a given list of frameworks (e.g. those the workspace builds).
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Keeps an unmodifiable copy of the given frameworks. processFrameworks visits them in order and
 * skips any whose name is already in the shared processed set, adding the name otherwise. It stops
 * with false as soon as the processor does. includeSdkFrameworks is ignored in this stub.
 */
public class ExplicitFrameworksRoot extends FrameworksRoot {
  private final List<AppleFramework> myFrameworks;
  private final UserDataHolderBase myUserData = new UserDataHolderBase();

  public ExplicitFrameworksRoot(@NotNull Project project, @NotNull Collection<? extends AppleFramework> frameworks) {
    super(project);
    myFrameworks = Collections.unmodifiableList(new ArrayList<>(frameworks));
  }

  @NotNull
  public List<AppleFramework> getFrameworks() {
    return myFrameworks;
  }

  /** Hands each framework whose name was not processed yet to the processor, until it stops. */
  @Override
  public boolean processFrameworks(@NotNull PsiElementProcessor<PsiFileSystemItem> processor, @NotNull Set<String> processed,
                                   boolean includeSdkFrameworks) {
    for (AppleFramework each : myFrameworks) {
      if (!processed.add(each.getName())) continue;
      if (!processor.execute(each)) return false;
    }
    return true;
  }

  @Override
  public boolean isUserHeaders() {
    return false;
  }

  @Override
  public @NotNull String getName() {
    return "frameworks";
  }

  @Override
  public @Nullable VirtualFile getVirtualFile() {
    return null;
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    return null;
  }

  @Override
  public @Nullable PsiElement getNextSibling() {
    return null;
  }

  @Override
  public @Nullable PsiElement getPrevSibling() {
    return null;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public <T> @Nullable T getUserData(@NotNull Key<T> key) {
    return myUserData.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myUserData.putUserData(key, value);
  }

  @Override
  public String toString() {
    return "frameworks:" + myFrameworks;
  }
}
