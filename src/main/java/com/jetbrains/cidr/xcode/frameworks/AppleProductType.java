package com.jetbrains.cidr.xcode.frameworks;

import com.jetbrains.cidr.xcode.Dictionary;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A product type of a platform's specifications ({@code Type = ProductType} entries of the xcspec files),
 * e.g. {@code com.apple.product-type.application}; a type may be based on another one.
 */
public class AppleProductType {
  @NonNls public static final String APPLICATION = "com.apple.product-type.application";
  @NonNls public static final String TOOL = "com.apple.product-type.tool";
  @NonNls public static final String APP_EXTENSION = "com.apple.product-type.app-extension";

  @NotNull private final Dictionary mySpec;
  @Nullable private final AppleProductType myBaseType;

  public AppleProductType(@NotNull Dictionary spec, @Nullable AppleProductType baseType) {
    mySpec = spec;
    myBaseType = baseType;
  }

  @Nullable
  public String getIdentifier() {
    return mySpec.getString("Identifier");
  }

  @Nullable
  public AppleProductType getBaseType() {
    return myBaseType;
  }

  /**
   * The icon name prefix of the type itself, e.g. {@code TargetApp}; base types are not consulted.
   */
  @Nullable
  public String getIconNamePrefix() {
    return mySpec.getString("IconNamePrefix");
  }

  /**
   * The build phases to add to a target of this type when it is embedded into another one, of this type or its bases.
   */
  @NotNull
  public List<Dictionary> getBuildPhaseInjections() {
    for (AppleProductType type = this; type != null; type = type.myBaseType) {
      List<Dictionary> injections = type.mySpec.getAttributeList("BuildPhaseInjectionsWhenEmbedding", Dictionary.class, null);
      if (injections != null) return injections;
    }
    return Collections.emptyList();
  }

  /**
   * Whether a product of this type (or of a type based on an application, tool or app extension) can be run.
   */
  public boolean isExecutable() {
    for (AppleProductType type = this; type != null; type = type.myBaseType) {
      if (isExecutableIdentifier(type.getIdentifier())) return true;
    }
    return false;
  }

  public static boolean isExecutableIdentifier(@Nullable String identifier) {
    return identifier != null && (identifier.startsWith(APPLICATION) || identifier.equals(TOOL) || identifier.startsWith(APP_EXTENSION));
  }

  /**
   * Builds the product types of the given specifications, each linked to the type its {@code BasedOn} names.
   */
  @NotNull
  public static Map<String, AppleProductType> fromSpecs(@NotNull List<Dictionary> specs) {
    Map<String, Dictionary> byId = new LinkedHashMap<>();
    for (Dictionary spec : specs) {
      String id = spec.getString("Identifier");
      if (id != null && "ProductType".equals(spec.getString("Type"))) byId.put(id, spec);
    }
    Map<String, AppleProductType> result = new LinkedHashMap<>();
    for (String id : byId.keySet()) {
      create(id, byId, result, 0);
    }
    return result;
  }

  @Nullable
  private static AppleProductType create(@Nullable String id, @NotNull Map<String, Dictionary> specs,
                                         @NotNull Map<String, AppleProductType> created, int depth) {
    if (id == null) return null;
    AppleProductType existing = created.get(id);
    if (existing != null) return existing;
    Dictionary spec = specs.get(id);
    if (spec == null || depth > specs.size()) return null;
    AppleProductType base = create(spec.getString("BasedOn"), specs, created, depth + 1);
    AppleProductType type = new AppleProductType(spec, base);
    created.put(id, type);
    return type;
  }

  @Override
  public String toString() {
    return String.valueOf(getIdentifier());
  }
}
