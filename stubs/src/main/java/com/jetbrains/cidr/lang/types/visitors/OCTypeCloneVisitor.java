// Stand-in for the C/C++ language engine's OCTypeCloneVisitor: rebuilds a type part by part; by default each part stays as it is.
package com.jetbrains.cidr.lang.types.visitors;

import com.jetbrains.cidr.lang.types.OCFunctionType;
import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;

public class OCTypeCloneVisitor {
  private final boolean myCloneRecursively;

  public OCTypeCloneVisitor(boolean cloneRecursively) {
    myCloneRecursively = cloneRecursively;
  }

  public @NotNull OCType visitType(@NotNull OCType type) {
    return type instanceof OCFunctionType ? visitFunctionType((OCFunctionType)type) : type;
  }

  public @NotNull OCType visitFunctionType(@NotNull OCFunctionType type) {
    return type;
  }
}
