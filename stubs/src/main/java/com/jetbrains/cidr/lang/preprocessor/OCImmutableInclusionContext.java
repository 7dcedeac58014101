// Stand-in for the C/C++ language engine's OCImmutableInclusionContext: the configuration and language a file is preprocessed in.
package com.jetbrains.cidr.lang.preprocessor;

import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.Nullable;

public interface OCImmutableInclusionContext {
  @Nullable OCResolveConfiguration getConfiguration();

  @Nullable OCLanguageKind getLanguageKind();

  /** A mutable context that starts as a copy of this one. */
  default @org.jetbrains.annotations.NotNull OCInclusionContext derive() {
    return OCInclusionContext.empty(getLanguageKind(), getConfiguration());
  }
}
