package com.jetbrains.cmake.editor;

import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiFile;
import com.jetbrains.cmake.psi.CMakeArgumentImplMixin;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows an argument by its value, located by the name of its file, with the argument's own icon.
 */
public class CMakeArgumentPresentation implements ItemPresentation {
  private final CMakeArgumentImplMixin myArgument;

  public CMakeArgumentPresentation(@NotNull CMakeArgumentImplMixin argument) {
    myArgument = argument;
  }

  @Override
  public @Nullable String getPresentableText() {
    return myArgument.getValue();
  }

  @Override
  public @Nullable String getLocationString() {
    final PsiFile file = myArgument.getContainingFile();
    return file == null ? null : file.getName();
  }

  @Override
  public @Nullable Icon getIcon(boolean unused) {
    return myArgument.getIcon(0);
  }
}
