// Stand-in for the copyright plugin's CopyrightProfile: a named copyright notice text.
package com.maddyhome.idea.copyright;

import org.jetbrains.annotations.NotNull;

public class CopyrightProfile {
  private String myName;
  private String myNotice;

  public CopyrightProfile(@NotNull String name, @NotNull String notice) {
    myName = name;
    myNotice = notice;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getNotice() {
    return myNotice;
  }
}
