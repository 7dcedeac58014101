package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build system of the specifications (Type BuildSystem): the build settings it declares, with
 * their specifications and descriptions.
 */
public class AppleBuildSystem extends OptionsSpecification {
  public enum Type {
    NATIVE("com.apple.build-system.native"),
    EXTERNAL("com.apple.build-system.external");

    @NotNull @NonNls private final String myIdentifier;

    Type(@NotNull @NonNls String identifier) {
      myIdentifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
      return myIdentifier;
    }
  }

  @NonNls public static final String SPEC_TYPE = "BuildSystem";

  public AppleBuildSystem(@NotNull Dictionary spec) {
    super(spec);
  }

  /**
   * The build system of the given type among the specifications, else null.
   */
  @Nullable
  public static AppleBuildSystem find(@NotNull Collection<Dictionary> specs, @NotNull Type type) {
    for (Dictionary each : specs) {
      if (SPEC_TYPE.equals(each.getString("Type")) && type.getIdentifier().equals(each.getString("Identifier"))) {
        return new AppleBuildSystem(each);
      }
    }
    return null;
  }
}
