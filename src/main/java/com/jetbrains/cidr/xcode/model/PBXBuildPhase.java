package com.jetbrains.cidr.xcode.model;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build phase of a target: the build files it processes, of one kind.
 */
public abstract class PBXBuildPhase extends PBXObject {
  /**
   * A kind of build phase, named as Xcode shows it.
   */
  public interface PhaseType {
    @NotNull
    String getName();
  }

  public enum Type implements PhaseType {
    FRAMEWORKS("Frameworks"),
    SOURCES("Sources"),
    RESOURCES("Resources"),
    COPY_FILES("CopyFiles"),
    SHELL_SCRIPT("ShellScript"),
    APPLE_SCRIPT("AppleScript"),
    HEADERS("Headers"),
    REZ("Rez");

    @NonNls private final String myName;

    Type(@NonNls String name) {
      myName = name;
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    /**
     * The type of the name (as in a template: "Sources", "Frameworks"...), null for an unknown name.
     */
    @Nullable
    public static Type fromName(@Nullable String name) {
      for (Type each : values()) {
        if (each.myName.equals(name)) return each;
      }
      return null;
    }
  }

  protected PBXBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  public abstract PhaseType getType();

  @NotNull
  public List<PBXBuildFile> getFiles() {
    return resolveObjectList("files", PBXBuildFile.class);
  }

  @NotNull
  @Override
  public String getComment() {
    String name = getString("name");
    return name != null ? name : getType().getName();
  }
}
