package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A compiler of the specifications (Type Compiler): the build settings it declares, with their
 * specifications and descriptions.
 */
public class AppleCompiler extends OptionsSpecification {
  @NonNls public static final String SPEC_TYPE = "Compiler";

  @Nullable private final String myName;

  public AppleCompiler(@NotNull Dictionary spec) {
    super(spec);
    myName = spec.getString("Name");
  }

  /**
   * The compilers among the specifications, in order.
   */
  @NotNull
  public static List<AppleCompiler> collect(@NotNull Collection<Dictionary> specs) {
    List<AppleCompiler> result = new ArrayList<>();
    for (Dictionary each : specs) {
      if (SPEC_TYPE.equals(each.getString("Type")) && each.getString("Identifier") != null) {
        result.add(new AppleCompiler(each));
      }
    }
    return result;
  }

  @Nullable
  public String getName() {
    return myName;
  }
}
