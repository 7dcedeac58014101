// Stand-in for the host platform's VirtualFileVisitor: a visitor of a file tree, walked by VfsUtilCore.visitChildrenRecursively.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public abstract class VirtualFileVisitor<T> {
  public static final class Result {
    public final boolean skipChildren;

    private Result(boolean skipChildren) {
      this.skipChildren = skipChildren;
    }
  }

  public static final Result CONTINUE = new Result(false);
  public static final Result SKIP_CHILDREN = new Result(true);

  public boolean visitFile(@NotNull VirtualFile file) {
    return true;
  }

  public @NotNull Result visitFileEx(@NotNull VirtualFile file) {
    return visitFile(file) ? CONTINUE : SKIP_CHILDREN;
  }

  /** The children to walk into, or null for all of the file's children. */
  public @org.jetbrains.annotations.Nullable Iterable<VirtualFile> getChildrenIterable(@NotNull VirtualFile file) {
    return null;
  }

  private T myCurrentValue;
  T myValueForChildren;
  int myDepth;

  /** The value the children of the file being visited see; set before the walk, the first file sees it too. */
  public final void setValueForChildren(@org.jetbrains.annotations.Nullable T value) {
    myValueForChildren = value;
    if (myDepth == 0) myCurrentValue = value;
  }

  /** The value the file being visited sees: the one its parent's visit set for its children. */
  public final T getCurrentValue() {
    return myCurrentValue;
  }

  final void setCurrentValue(T value) {
    myCurrentValue = value;
  }
}
