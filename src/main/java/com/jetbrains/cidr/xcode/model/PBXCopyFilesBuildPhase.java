package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The build phase of kind PBXCopyFilesBuildPhase.
 */
public class PBXCopyFilesBuildPhase extends PBXBuildPhase {
  public PBXCopyFilesBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  /**
   * Where a copy-files phase copies to (its {@code dstSubfolderSpec}).
   */
  public enum DestinationType {
    ABSOLUTE_PATH(0),
    WRAPPER(1),
    EXECUTABLES(6),
    RESOURCES(7),
    FRAMEWORKS(10),
    SHARED_FRAMEWORKS(11),
    SHARED_SUPPORT(12),
    EXTENSIONS_DIRECTORY(13),
    JAVA_RESOURCES(15),
    PRODUCT_DIRECTORY(16);

    private final int mySpec;

    DestinationType(int spec) {
      mySpec = spec;
    }

    public int getSpec() {
      return mySpec;
    }

    @Nullable
    public static DestinationType fromSpec(long spec) {
      for (DestinationType each : values()) {
        if (each.mySpec == spec) return each;
      }
      return null;
    }
  }

  @Nullable
  public DestinationType getDestinationType() {
    Long spec = getInteger("dstSubfolderSpec");
    return spec == null ? null : DestinationType.fromSpec(spec);
  }

  /** The subfolder of the destination the files are copied into ({@code dstPath}); empty for the destination itself. */
  @Nullable
  public String getDestinationPath() {
    return getString("dstPath");
  }

  @NotNull
  @Override
  public PhaseType getType() {
    return Type.COPY_FILES;
  }
}
