// Stand-in for the build model's JavaModuleSourceRootTypes: the Java source root kinds as sets.
package org.jetbrains.jps.model.java;

import java.util.Set;

public final class JavaModuleSourceRootTypes {
  public static final Set<JavaSourceRootType> SOURCES = Set.of(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE);

  private JavaModuleSourceRootTypes() {
  }
}
