// Stand-in for the Ruby plugin's GemInfo: an installed gem, its name and version.
package org.jetbrains.plugins.ruby.gem;

import org.jetbrains.annotations.NotNull;

public class GemInfo {
  private final String myName;
  private final String myVersion;

  public GemInfo(@NotNull String name, @NotNull String version) {
    myName = name;
    myVersion = version;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }
}
