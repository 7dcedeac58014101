// Stand-in for the host platform's Foundation: calls into the macOS Objective-C runtime; none here, so every call answers NIL.
package com.intellij.ui.mac.foundation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Foundation {
  private Foundation() {
  }

  public static @NotNull ID invoke(@NotNull String cls, @NotNull String selector, Object... args) {
    return ID.NIL;
  }

  public static @NotNull ID invoke(@Nullable ID id, @NotNull String selector, Object... args) {
    return ID.NIL;
  }

  public static @NotNull ID nsString(@Nullable String s) {
    return ID.NIL;
  }

  public static final class NSArray {
    private final ID myArray;

    public NSArray(@NotNull ID array) {
      myArray = array;
    }

    public int count() {
      return Foundation.invoke(myArray, "count").intValue();
    }

    public @NotNull ID at(int index) {
      return Foundation.invoke(myArray, "objectAtIndex:", index);
    }
  }

  public static @NotNull ID autorelease(@NotNull ID id) {
    return id;
  }

  public static @NotNull ID safeInvoke(@Nullable ID id, @NotNull String selector, Object... args) {
    return ID.NIL;
  }
}
