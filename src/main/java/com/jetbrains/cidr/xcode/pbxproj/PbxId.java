package com.jetbrains.cidr.xcode.pbxproj;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The identifier of an object in a project.pbxproj file: 24 hexadecimal digits (96 bits), written
 * upper case.
 */
public final class PbxId {
  private static final int DIGITS = 24;
  private static final BigInteger LIMIT = BigInteger.ONE.shiftLeft(DIGITS * 4);
  private static final Random ourRandom = new SecureRandom();

  /**
   * The id of an object not yet added to a project file.
   */
  public static final PbxId NONE = new PbxId("");

  public static final Comparator<PbxId> COMPARATOR = Comparator.comparing(PbxId::toString);

  @NotNull private final String myValue;

  private PbxId(@NotNull String value) {
    myValue = value;
  }

  @NotNull
  public static PbxId newUniqueId() {
    return fromNumber(new BigInteger(DIGITS * 4, ourRandom));
  }

  /**
   * The id of the text as written in a pbxproj file (any length of hexadecimal or other id
   * characters; hexadecimal text is upper-cased).
   */
  @NotNull
  public static PbxId fromString(@NotNull String text) {
    return text.isEmpty() ? NONE : new PbxId(text.matches("[0-9a-fA-F]+") ? text.toUpperCase(Locale.ROOT) : text);
  }

  @Nullable
  public static PbxId fromStringOrNull(@Nullable String text) {
    return text == null || text.isEmpty() ? null : fromString(text);
  }

  /**
   * The id after this one, wrapping around after FFFFFFFFFFFFFFFFFFFFFFFF. An id that is not
   * hexadecimal continues from a random id.
   */
  @NotNull
  public PbxId nextUniqueId() {
    if (!myValue.matches("[0-9A-F]{1," + DIGITS + "}")) return newUniqueId();
    return fromNumber(new BigInteger(myValue, 16).add(BigInteger.ONE).mod(LIMIT));
  }

  @NotNull
  private static PbxId fromNumber(@NotNull BigInteger number) {
    String hex = number.toString(16).toUpperCase(Locale.ROOT);
    return new PbxId("0".repeat(DIGITS - hex.length()) + hex);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof PbxId && myValue.equals(((PbxId)o).myValue);
  }

  @Override
  public int hashCode() {
    return myValue.hashCode();
  }

  @Override
  public String toString() {
    return myValue;
  }

  /** The id as it is written in the project file. */
  public String asString() {
    return myValue;
  }
}
