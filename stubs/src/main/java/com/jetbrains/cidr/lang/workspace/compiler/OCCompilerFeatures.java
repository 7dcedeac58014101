// Stand-in for the C/C++ language engine's OCCompilerFeatures: language features switched on per project.
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.EnumMap;
import java.util.Map;

public final class OCCompilerFeatures {
  private static final Key<Map<Feature, Boolean>> FEATURES = Key.create("OCCompilerFeatures.FEATURES");

  public enum Feature {
    DATA_PLACEMENT_OPERATOR,
    CXX_BUILTIN_CHAR
  }

  private OCCompilerFeatures() {
  }

  public static void set(@NotNull Project project, @NotNull Feature feature, boolean value) {
    Map<Feature, Boolean> features = project.getUserData(FEATURES);
    if (features == null) {
      features = new EnumMap<>(Feature.class);
      project.putUserData(FEATURES, features);
    }
    features.put(feature, value);
  }
}
