// Stand-in for the C/C++ language engine's OCCompilerFeaturesProvider: the compiler features of one configuration and the
// extensions and standard they follow.
package com.jetbrains.cidr.lang.workspace.compiler;

import com.jetbrains.cidr.lang.OCLanguageStandard;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCCompilerFeaturesProvider {
  <T> @Nullable T getCompilerFeature(@NotNull OCCompilerFeatures.Type<T> feature);

  boolean areGNUExtensionsEnabled();

  boolean isGNUCompatible();

  boolean areMSExtensionsEnabled();

  @NotNull OCLanguageStandard getLanguageStandard();
}
