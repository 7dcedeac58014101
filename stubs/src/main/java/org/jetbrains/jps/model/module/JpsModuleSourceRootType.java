// Stand-in for the build model's JpsModuleSourceRootType: a kind of module source root.
package org.jetbrains.jps.model.module;

public interface JpsModuleSourceRootType<P> {
  default boolean isForTests() {
    return false;
  }
}
