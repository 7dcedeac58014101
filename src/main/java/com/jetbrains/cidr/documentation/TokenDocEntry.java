/*
 * Abstract documentation entry with a name and path; subclasses supply the remote and local URLs,
 * and either may be null.
 */
package com.jetbrains.cidr.documentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TokenDocEntry {
  /**
   * Public and final, so any caller can read the name but never reassign it.
   */
  @NotNull public final String myName;
  @NotNull protected final String myPath;

  public TokenDocEntry(@NotNull String name, @NotNull String path) {
    myName = name;
    myPath = path;
  }

  public abstract @Nullable String getUrl();

  public abstract @Nullable String getLocalUrl();
}
