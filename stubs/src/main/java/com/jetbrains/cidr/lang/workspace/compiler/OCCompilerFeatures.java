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

/**
 * Registers each Type in one static, copy-on-write list as soon as its constructor runs, so
 * getAllTypes and Feature.valueOf see every constant whose class has been initialized. If two
 * types share an id, both stay in the list, and valueOf returns the Feature created first. The
 * typed subclasses fix the value kind each id stands for: Boolean flags, Short sizes, diagnostic
 * levels, and host compiler switches and kinds. set keeps per-project feature flags in a map
 * stored in the project's user data, creating the map on the first call.
 */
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

    /** The value the compiler's other features give for this one; the engine's rules that derive it are not here, so none. */
    public @org.jetbrains.annotations.Nullable T compute(@NotNull OCCompilerFeaturesProvider provider) {
      return null;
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
    public static final Feature GCC_AUTO_TYPE = new Feature("GCC_AUTO_TYPE");
    public static final Feature C_VARIABLE_DECLARATION_RULES_ARE_C89_COMPATIBLE = new Feature("C_VARIABLE_DECLARATION_RULES_ARE_C89_COMPATIBLE");
    public static final Feature C_NULLPTR = new Feature("C_NULLPTR");
    public static final Feature C_AUTO_TYPE = new Feature("C_AUTO_TYPE");
    public static final Feature C_CONSTEXPR = new Feature("C_CONSTEXPR");
    public static final Feature BUILTIN_BIT_CAST = new Feature("BUILTIN_BIT_CAST");
    public static final Feature BUILTIN_SOURCE_LOCATION = new Feature("BUILTIN_SOURCE_LOCATION");
    public static final Feature CXX_TYPE_INFO_IN_GLOBAL_NAMESPACE = new Feature("CXX_TYPE_INFO_IN_GLOBAL_NAMESPACE");
    public static final Feature CXX_MS_ALLOW_BINDING_RVALUE_TO_LVALUE_REFERENCE = new Feature("CXX_MS_ALLOW_BINDING_RVALUE_TO_LVALUE_REFERENCE");
    public static final Feature CXX_MS_PREFER_COPY_CTOR_OVER_USER_DEFINED = new Feature("CXX_MS_PREFER_COPY_CTOR_OVER_USER_DEFINED");
    public static final Feature CXX_MS_HAS_MAKE_INTEGER_SEQ = new Feature("CXX_MS_HAS_MAKE_INTEGER_SEQ");
    public static final Feature CXX_MS_HAS_TYPE_PACK_ELEMENT = new Feature("CXX_MS_HAS_TYPE_PACK_ELEMENT");
    public static final Feature CXX_GNU_INTEGER_PACK = new Feature("CXX_GNU_INTEGER_PACK");
    public static final Feature CXX_HAS_IS_SAME = new Feature("CXX_HAS_IS_SAME");
    public static final Feature CXX_HAS_IS_CONVERTIBLE = new Feature("CXX_HAS_IS_CONVERTIBLE");
    public static final Feature CXX_HAS_IS_NOTHROW_CONVERTIBLE = new Feature("CXX_HAS_IS_NOTHROW_CONVERTIBLE");
    public static final Feature CXX_ALTERNATIVE_OPERATORS = new Feature("CXX_ALTERNATIVE_OPERATORS");
    public static final Feature CXX_BUILTIN_WCHAR = new Feature("CXX_BUILTIN_WCHAR");
    public static final Feature CXX_EXCEPTIONS = new Feature("CXX_EXCEPTIONS");
    public static final Feature CXX_BUILTIN_CHAR16 = new Feature("CXX_BUILTIN_CHAR16");
    public static final Feature CXX_BUILTIN_CHAR32 = new Feature("CXX_BUILTIN_CHAR32");
    public static final Feature CXX_AUTO_TYPE = new Feature("CXX_AUTO_TYPE");
    public static final Feature CXX_NOEXCEPT = new Feature("CXX_NOEXCEPT");
    public static final Feature CXX_EXPLICIT_CONVERSION_OPERATORS = new Feature("CXX_EXPLICIT_CONVERSION_OPERATORS");
    public static final Feature CXX_DELEGATING_CONSTRUCTORS = new Feature("CXX_DELEGATING_CONSTRUCTORS");
    public static final Feature CXX_DEFAULTED_AND_DELETED_FUNCTIONS = new Feature("CXX_DEFAULTED_AND_DELETED_FUNCTIONS");
    public static final Feature CXX_OVERRIDE_CONTROL = new Feature("CXX_OVERRIDE_CONTROL");
    public static final Feature CXX_GENERALIZED_INITIALIZERS = new Feature("CXX_GENERALIZED_INITIALIZERS");
    public static final Feature CXX_NULLPTR = new Feature("CXX_NULLPTR");
    public static final Feature CXX_NONSTATIC_MEMBER_INIT = new Feature("CXX_NONSTATIC_MEMBER_INIT");
    public static final Feature CXX_LAMBDAS = new Feature("CXX_LAMBDAS");
    public static final Feature CXX_RAW_STRING_LITERALS = new Feature("CXX_RAW_STRING_LITERALS");
    public static final Feature CXX_USER_LITERALS = new Feature("CXX_USER_LITERALS");
    public static final Feature CXX_ATTRIBUTES = new Feature("CXX_ATTRIBUTES");
    public static final Feature CXX_CONSTEXPR = new Feature("CXX_CONSTEXPR");
    public static final Feature CXX_HAS_IMPLICIT_CONST_ON_CONSTEXPR_MEMBER = new Feature("CXX_HAS_IMPLICIT_CONST_ON_CONSTEXPR_MEMBER");
    public static final Feature CXX_BINARY_LITERALS = new Feature("CXX_BINARY_LITERALS");
    public static final Feature CXX_RETURN_TYPE_DEDUCTION = new Feature("CXX_RETURN_TYPE_DEDUCTION");
    public static final Feature CXX_GENERIC_LAMBDAS = new Feature("CXX_GENERIC_LAMBDAS");
    public static final Feature CXX_STRING_BUILTINS = new Feature("CXX_STRING_BUILTINS");
    public static final Feature CXX_STRUCTURED_BINDINGS = new Feature("CXX_STRUCTURED_BINDINGS");
    public static final Feature CXX_CTAD = new Feature("CXX_CTAD");
    public static final Feature CXX_GUARANTEED_COPY_ELISION = new Feature("CXX_GUARANTEED_COPY_ELISION");
    public static final Feature CXX_AGGREGATES_WITH_BASE_CLASSES = new Feature("CXX_AGGREGATES_WITH_BASE_CLASSES");
    public static final Feature CXX_INLINE_VARIABLES = new Feature("CXX_INLINE_VARIABLES");
    public static final Feature CXX_CONSTEXPR_IF = new Feature("CXX_CONSTEXPR_IF");
    public static final Feature CXX_IF_INITIALIZERS = new Feature("CXX_IF_INITIALIZERS");
    public static final Feature CXX_NESTED_NAMESPACES = new Feature("CXX_NESTED_NAMESPACES");
    public static final Feature CXX_HAS_AUTO_WITH_LIST_INIT_FIX = new Feature("CXX_HAS_AUTO_WITH_LIST_INIT_FIX");
    public static final Feature CXX_BUILTIN_IS_CONSTANT_EVALUATED = new Feature("CXX_BUILTIN_IS_CONSTANT_EVALUATED");
    public static final Feature CXX_OBJECT_TEMPLATE_PARAMETERS = new Feature("CXX_OBJECT_TEMPLATE_PARAMETERS");
    public static final Feature CXX_CONSTEVAL = new Feature("CXX_CONSTEVAL");
    public static final Feature CXX_CONSTINIT = new Feature("CXX_CONSTINIT");
    public static final Feature CXX_USING_ENUM = new Feature("CXX_USING_ENUM");
    public static final Feature CXX_DEFAULT_CONSTRUCTIBLE_AND_ASSIGNABLE_STATELESS_LAMBDAS = new Feature("CXX_DEFAULT_CONSTRUCTIBLE_AND_ASSIGNABLE_STATELESS_LAMBDAS");
    public static final Feature CXX_THREE_WAY_COMPARISON = new Feature("CXX_THREE_WAY_COMPARISON");
    public static final Feature CXX_CTAD_FOR_AGGREGATES_AND_TYPE_ALIASES = new Feature("CXX_CTAD_FOR_AGGREGATES_AND_TYPE_ALIASES");
    public static final Feature CXX_PROHIBIT_AGGREGATES_WITH_USER_DECLARED_CONSTRUCTORS = new Feature("CXX_PROHIBIT_AGGREGATES_WITH_USER_DECLARED_CONSTRUCTORS");
    public static final Feature CXX_AGGREGATE_PAREN_INIT = new Feature("CXX_AGGREGATE_PAREN_INIT");
    public static final Feature CXX_RANGE_FOR_INITIALIZERS = new Feature("CXX_RANGE_FOR_INITIALIZERS");
    public static final Feature CXX_BUILTIN_CHAR8 = new Feature("CXX_BUILTIN_CHAR8");
    public static final Feature CXX_COROUTINES = new Feature("CXX_COROUTINES");
    public static final Feature CXX_CONCEPTS = new Feature("CXX_CONCEPTS");
    public static final Feature CXX_CPP_20_STRUCTURED_BINDINGS = new Feature("CXX_CPP_20_STRUCTURED_BINDINGS");
    public static final Feature CXX_CPP_20_TEMPLATE_FUNCTIONS_DISAMBIGUATION = new Feature("CXX_CPP_20_TEMPLATE_FUNCTIONS_DISAMBIGUATION");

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
    public static final TypeSize POINTER = new TypeSize("POINTER");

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
    public static final HostCompilerKind HOST_COMPILER_KIND = new HostCompilerKind("HOST_COMPILER_KIND");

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
