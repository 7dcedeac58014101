// Stand-in for the Ruby plugin's GemDependency: a gem requirement (name and version constraint).
package org.jetbrains.plugins.ruby.gem;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class GemDependency {
  private final String myName;
  private final String myVersionRequirement;

  private GemDependency(@NotNull String name, @NotNull String versionRequirement) {
    myName = name;
    myVersionRequirement = versionRequirement;
  }

  /** Any version of the gem. */
  public static @NotNull GemDependency any(@NotNull String name) {
    return new GemDependency(name, ">= 0");
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getVersionRequirement() {
    return myVersionRequirement;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GemDependency that && myName.equals(that.myName) && myVersionRequirement.equals(that.myVersionRequirement);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myVersionRequirement);
  }

  @Override
  public String toString() {
    return myName + " (" + myVersionRequirement + ")";
  }
}
