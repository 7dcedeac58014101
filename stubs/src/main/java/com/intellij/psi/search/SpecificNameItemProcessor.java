// Stand-in for the host platform's SpecificNameItemProcessor: looks for a file system item of one name.
package com.intellij.psi.search;

import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

public abstract class SpecificNameItemProcessor implements PsiElementProcessor<PsiFileSystemItem> {
  private final String myName;

  protected SpecificNameItemProcessor(@NotNull String name) {
    myName = name;
  }

  protected boolean acceptItem(@NotNull String name, boolean isDirectory) {
    return myName.equals(name);
  }
}
