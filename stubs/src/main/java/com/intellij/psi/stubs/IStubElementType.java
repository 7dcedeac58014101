// Stand-in for the host platform's IStubElementType: the type of a node that has a stub (a declaration).
package com.intellij.psi.stubs;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class IStubElementType<StubT, PsiT> extends IElementType {
  public IStubElementType(@NotNull String debugName) {
    super(debugName);
  }
}
