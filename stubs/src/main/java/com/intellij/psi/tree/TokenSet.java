// Stand-in for the host platform's TokenSet: a set of element types.
package com.intellij.psi.tree;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class TokenSet {
  public static final TokenSet EMPTY = new TokenSet(Set.of());

  private final Set<IElementType> myTypes;

  private TokenSet(@NotNull Set<IElementType> types) {
    myTypes = types;
  }

  public static @NotNull TokenSet create(IElementType @NotNull ... types) {
    return new TokenSet(new LinkedHashSet<>(List.of(types)));
  }

  public boolean contains(IElementType type) {
    return type != null && myTypes.contains(type);
  }

  /**
   * Types come back in insertion order here; the platform returns them ordered by each type's
   * registered index.
   */
  public IElementType @NotNull [] getTypes() {
    return myTypes.toArray(new IElementType[0]);
  }

  public static @NotNull TokenSet orSet(TokenSet @NotNull ... sets) {
    Set<IElementType> types = new LinkedHashSet<>();
    for (TokenSet set : sets) types.addAll(set.myTypes);
    return new TokenSet(types);
  }

  public static @NotNull TokenSet andNot(@NotNull TokenSet a, @NotNull TokenSet b) {
    Set<IElementType> types = new LinkedHashSet<>(a.myTypes);
    types.removeAll(b.myTypes);
    return new TokenSet(types);
  }
}
