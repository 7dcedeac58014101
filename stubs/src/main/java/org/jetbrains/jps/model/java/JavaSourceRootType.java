// Stand-in for the build model's JavaSourceRootType: the Java source and test-source root kinds.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public final class JavaSourceRootType implements JpsModuleSourceRootType<Object> {
  public static final JavaSourceRootType SOURCE = new JavaSourceRootType(false);
  public static final JavaSourceRootType TEST_SOURCE = new JavaSourceRootType(true);

  private final boolean myForTests;

  private JavaSourceRootType(boolean forTests) {
    myForTests = forTests;
  }

  @Override
  public boolean isForTests() {
    return myForTests;
  }
}
