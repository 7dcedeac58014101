// Stand-in for the build model's JpsModuleSourceRoot: a module source root with its kind-specific properties.
package org.jetbrains.jps.model.module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public interface JpsModuleSourceRoot {
  /** The root's properties when its kind is one of [types], else null. */
  <P> @Nullable P getProperties(@NotNull Set<? extends JpsModuleSourceRootType<P>> types);
}
