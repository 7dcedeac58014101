// Stand-in for the C/C++ language engine's OCQualifiedName: a "::"-separated name.
package com.jetbrains.cidr.lang.symbols;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCQualifiedName {
  private final String myFullName;

  protected OCQualifiedName(@NotNull String fullName) {
    myFullName = fullName;
  }

  public static @NotNull OCQualifiedName parse(@NotNull String fullName) {
    return new OCQualifiedName(fullName);
  }

  public @NotNull String getFullName() {
    return myFullName;
  }

  public @NotNull String getFullName(@Nullable OCResolveContext context) {
    return myFullName;
  }

  @Override
  public String toString() {
    return myFullName;
  }

  /** The name without its last "::" part, or null for a simple name. */
  public @Nullable OCQualifiedName getQualifier() {
    int i = myFullName.lastIndexOf("::");
    return i < 0 ? null : new OCQualifiedName(myFullName.substring(0, i));
  }

  public boolean canThisNamePartBeInterned() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OCQualifiedName && ((OCQualifiedName)o).myFullName.equals(myFullName);
  }

  @Override
  public int hashCode() {
    return myFullName.hashCode();
  }

  /** The name with its qualifiers, e.g. "ns::Cls::method". */
  public @NotNull String getNameWithParent() {
    return myFullName;
  }

  /** The name of the global scope. */
  public static final OCQualifiedName GLOBAL = new OCQualifiedName("");

  /** The last "::" part. */
  public @Nullable String getName() {
    int i = myFullName.lastIndexOf("::");
    return i < 0 ? (myFullName.isEmpty() ? null : myFullName) : myFullName.substring(i + 2);
  }

  /** The name without template arguments ("a::B<int>" becomes "a::B"). */
  public @NotNull OCQualifiedName dropArguments() {
    return new OCQualifiedName(myFullName.replaceAll("<[^<>]*>", ""));
  }
}
