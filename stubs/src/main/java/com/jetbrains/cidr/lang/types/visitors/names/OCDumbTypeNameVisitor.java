// Stand-in for the C/C++ language engine's OCDumbTypeNameVisitor: a type's name as written, without resolving it.
package com.jetbrains.cidr.lang.types.visitors.names;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCDumbTypeNameVisitor {
  public OCDumbTypeNameVisitor(int flags, @Nullable Project project) {
  }

  public @Nullable String getName(@NotNull OCType type) {
    return type.getName();
  }
}
