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

    public @NotNull java.util.List<ID> getList() {
      java.util.List<ID> result = new java.util.ArrayList<>();
      for (int i = 0; i < count(); i++) result.add(at(i));
      return result;
    }
  }

  public static @NotNull ID autorelease(@NotNull ID id) {
    return id;
  }

  public static @NotNull ID safeInvoke(@Nullable ID id, @NotNull String selector, Object... args) {
    return ID.NIL;
  }

  public static @NotNull ID invoke(@Nullable ID id, @NotNull com.sun.jna.Pointer selector, Object... args) {
    return ID.NIL;
  }

  public static @Nullable String toStringViaUTF8(@Nullable ID id) {
    return null;
  }

  public static boolean isNil(@Nullable ID id) {
    return id == null || id.longValue() == 0;
  }

  public static @NotNull ID getObjcClass(@NotNull String className) {
    return ID.NIL;
  }

  public static @NotNull com.sun.jna.Pointer createSelector(@NotNull String s) {
    return new com.sun.jna.Pointer(0);
  }

  public static @NotNull ID invokeVarArg(@NotNull String cls, @NotNull String selector, Object... args) {
    return ID.NIL;
  }

  public static @NotNull ID safeInvoke(@NotNull String cls, @NotNull String selector, Object... args) {
    return ID.NIL;
  }

  public static @NotNull ID createDict(String @NotNull [] keys, Object @NotNull [] values) {
    return ID.NIL;
  }

  public static @NotNull ID fillArray(Object @NotNull [] objects) {
    return ID.NIL;
  }

  public static @NotNull ID nsUUID(@NotNull String uuid) {
    return ID.NIL;
  }

  public static @Nullable String getNSErrorText(@Nullable ID error) {
    return null;
  }

  public static final class NSAutoreleasePool {
    public NSAutoreleasePool() {
    }

    public void drain() {
    }
  }

  public static final class NSDictionary {
    private final ID myDict;

    private NSDictionary() {
      myDict = ID.NIL;
    }

    public NSDictionary(@NotNull ID dict) {
      myDict = dict;
    }

    public @NotNull NSArray keys() {
      return new NSArray(Foundation.invoke(myDict, "allKeys"));
    }

    public @NotNull ID get(@NotNull ID key) {
      return Foundation.invoke(myDict, "objectForKey:", key);
    }

    public static @NotNull java.util.Map<String, String> toStringMap(@Nullable ID dict) {
      return new java.util.HashMap<>();
    }
  }

  public static final class NSData {
    private final ID myData;

    public NSData(@NotNull ID data) {
      myData = data;
    }

    public @Nullable java.awt.Image createImageFromBytes() {
      return null;
    }

    /** The bytes the data object holds; without the Objective-C runtime there are none. */
    public byte @NotNull [] bytes() {
      return new byte[0];
    }
  }

  /** The user's full name as the system knows it; without macOS, the login name. */
  public static @NotNull String fullUserName() {
    return System.getProperty("user.name", "");
  }

  /** Whether macOS treats the directory as a package (a bundle shown as one file); without macOS nothing is. */
  public static boolean isPackageAtPath(@NotNull java.io.File file) {
    return false;
  }

  /** Retains the object; without macOS there is nothing to count, and the object is returned. */
  public static @org.jetbrains.annotations.Nullable ID cfRetain(@org.jetbrains.annotations.Nullable ID id) {
    return id;
  }

  public static void cfRelease(@org.jetbrains.annotations.Nullable ID id) {
  }

  /** Without the Objective-C runtime no class pair is made: NIL. */
  public static @NotNull ID allocateObjcClassPair(@NotNull ID superCls, @NotNull String name) {
    return ID.NIL;
  }

  public static void registerObjcClassPair(@NotNull ID cls) {
  }

  /** Without the Objective-C runtime no method is added. */
  public static boolean addMethod(@NotNull ID cls, @NotNull com.sun.jna.Pointer selector, @NotNull com.sun.jna.Callback impl,
                                  @NotNull String types) {
    return false;
  }

  public static @NotNull ID getProtocol(@NotNull String name) {
    return ID.NIL;
  }

  public static boolean addProtocol(@NotNull ID aClass, @NotNull ID protocol) {
    return false;
  }

  public static boolean isPackageAtPath(@NotNull String path) {
    return isPackageAtPath(new java.io.File(path));
  }

  public static @NotNull ID nsUUID(@NotNull java.util.UUID uuid) {
    return nsUUID(uuid.toString());
  }
}
