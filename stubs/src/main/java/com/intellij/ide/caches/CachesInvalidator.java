// Stand-in for the host platform's CachesInvalidator: a cache the "Invalidate Caches" dialog can drop.
package com.intellij.ide.caches;

import org.jetbrains.annotations.Nullable;

public abstract class CachesInvalidator {
  public abstract void invalidateCaches();

  public @Nullable String getDescription() {
    return null;
  }

  public @Nullable String getComment() {
    return null;
  }

  public @Nullable Boolean optionalCheckboxDefaultValue() {
    return null;
  }

  public static final com.intellij.openapi.extensions.ExtensionPointName<CachesInvalidator> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.cachesInvalidator");
}
