// Stand-in for the C/C++ language engine's OCReferenceType: a type named by a reference, kept as written.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCReferenceType implements OCType {
  private final String myText;

  private OCReferenceType(@NotNull String text) {
    myText = text;
  }

  /** The type a declaration would name with this text. */
  public static @NotNull OCReferenceType fromText(@NotNull String text) {
    return new OCReferenceType(text);
  }

  @Override
  public @Nullable String getName() {
    return myText;
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return myText;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OCReferenceType && myText.equals(((OCReferenceType)o).myText);
  }

  @Override
  public int hashCode() {
    return myText.hashCode();
  }
}
