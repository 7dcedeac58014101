// Stand-in for the C/C++ language engine's OCCompilerFeatures: the kinds of values a compiler is asked for (language standard,
// target, type traits and sizes, diagnostics, ...), each known by its id, and language features switched on per project.
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OCCompilerFeatures {
  private static final Key<Map<Feature, Boolean>> FEATURES = Key.create("OCCompilerFeatures.FEATURES");
  private static final List<Type<?>> ALL_TYPES = new CopyOnWriteArrayList<>();

  /** A kind of compiler feature (a value the compiler is asked for), known by its id. */
  public static class Type<T> {
    private final String myId;

    public Type(@NotNull String id) {
      myId = id;
      ALL_TYPES.add(this);
    }

    public @NotNull String getId() {
      return myId;
    }

    @Override
    public String toString() {
      return myId;
    }
  }

  /** A language feature the compiler has switched on or off. */
  public static final class Feature extends Type<Boolean> {
    public static final Feature DATA_PLACEMENT_OPERATOR = new Feature("DATA_PLACEMENT_OPERATOR");
    public static final Feature CXX_BUILTIN_CHAR = new Feature("CXX_BUILTIN_CHAR");

    public Feature(@NotNull String id) {
      super(id);
    }

    /** The feature with the given id; throws as an enum's valueOf does when there is none. */
    public static @NotNull Feature valueOf(@NotNull String id) {
      for (Type<?> type : ALL_TYPES) {
        if (type instanceof Feature feature && feature.getId().equals(id)) return feature;
      }
      throw new IllegalArgumentException("No compiler feature " + id);
    }
  }

  /** Whether a type trait builtin is supported. */
  public static final class TypeTrait extends Type<Boolean> {
    public TypeTrait(@NotNull String id) {
      super(id);
    }
  }

  /** The size of a builtin type. */
  public static final class TypeSize extends Type<Short> {
    public TypeSize(@NotNull String id) {
      super(id);
    }
  }

  public enum DiagnosticLevel { IGNORED, WARNING, ERROR }

  /** The level the compiler reports a diagnostic at. */
  public static final class Diagnostic extends Type<DiagnosticLevel> {
    public Diagnostic(@NotNull String id) {
      super(id);
    }
  }

  /** The switches passed to the host compiler of a compiler driver (e.g. nvcc). */
  public static final class HostCompilerFlags extends Type<CidrCompilerSwitches> {
    public HostCompilerFlags(@NotNull String id) {
      super(id);
    }
  }

  /** The kind of the host compiler of a compiler driver. */
  public static final class HostCompilerKind extends Type<OCCompilerKind> {
    public HostCompilerKind(@NotNull String id) {
      super(id);
    }
  }

  public static final Type<OCLanguageStandard> LANGUAGE_STANDARD = new Type<>("LANGUAGE_STANDARD");
  public static final Type<String> CLANG_TARGET = new Type<>("CLANG_TARGET");
  public static final Type<Boolean> IS_MODULE = new Type<>("IS_MODULE");
  public static final Type<Boolean> HAS_STD_MODULE_SEARCH_PATHS = new Type<>("HAS_STD_MODULE_SEARCH_PATHS");
  public static final Type<CUDAToolkitInfo> CUDA_TOOLKIT = new Type<>("CUDA_TOOLKIT");

  private OCCompilerFeatures() {
  }

  public static @NotNull List<Type<?>> getAllTypes() {
    return ALL_TYPES;
  }

  public static void set(@NotNull Project project, @NotNull Feature feature, boolean value) {
    Map<Feature, Boolean> features = project.getUserData(FEATURES);
    if (features == null) {
      features = new HashMap<>();
      project.putUserData(FEATURES, features);
    }
    features.put(feature, value);
  }

  /** Whether the file's compiler takes in-class member initializers (C++11 on); the file's compiler settings are not known here. */
  public static boolean supportsInClassInitialization(@org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile file) {
    return false;
  }
}
