// Stand-in for the C-family language engine's OCLanguageKindProvider: the known language kinds.
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class OCLanguageKindProvider {
  private OCLanguageKindProvider() {
  }

  public static @NotNull List<OCLanguageKind> getAllLanguageKinds() {
    List<OCLanguageKind> result = new ArrayList<>(List.of(CLanguageKind.values()));
    result.addAll(List.of(CUDALanguageKind.values()));
    return result;
  }

  public static @Nullable OCLanguageKind findById(@NotNull String id) {
    for (OCLanguageKind kind : getAllLanguageKinds()) {
      if (kind.toString().equals(id)) return kind;
    }
    return null;
  }

  public static @Nullable OCLanguageKind findById(@NotNull OCLanguageId id) {
    for (OCLanguageKind kind : getAllLanguageKinds()) {
      if (kind.getId().equals(id)) return kind;
    }
    return null;
  }
}
