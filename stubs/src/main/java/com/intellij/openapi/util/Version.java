// Stand-in for the host platform's Version: a major.minor.bugfix version number.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class Version implements Comparable<Version> {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  /** Reads up to three dot-separated leading numbers; null when the text starts with no number. */
  public static @Nullable Version parseVersion(@NotNull String versionString) {
    String[] parts = versionString.trim().split("[.\\-+ ]");
    int[] numbers = new int[3];
    int count = 0;
    for (String part : parts) {
      if (count == 3 || part.isEmpty() || !part.chars().allMatch(Character::isDigit)) break;
      numbers[count++] = Integer.parseInt(part);
    }
    return count == 0 ? null : new Version(numbers[0], numbers[1], numbers[2]);
  }

  public boolean is(int major, int minor) {
    return this.major == major && this.minor == minor;
  }

  public int compareTo(int major, int minor, int bugfix) {
    int result = Integer.compare(this.major, major);
    if (result != 0) return result;
    result = Integer.compare(this.minor, minor);
    if (result != 0) return result;
    return Integer.compare(this.bugfix, bugfix);
  }

  @Override
  public int compareTo(@NotNull Version other) {
    return compareTo(other.major, other.minor, other.bugfix);
  }

  public boolean isOrGreaterThan(int major, int minor, int bugfix) {
    return compareTo(major, minor, bugfix) >= 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version v && v.major == major && v.minor == minor && v.bugfix == bugfix;
  }

  @Override
  public int hashCode() {
    return Objects.hash(major, minor, bugfix);
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + bugfix;
  }

  public boolean isOrGreaterThan(int major, int minor) {
    return compareTo(new Version(major, minor, 0)) >= 0;
  }

  /** Compares with the given parts; a null part is not compared. */
  public int compareTo(@Nullable Integer major, @Nullable Integer minor, @Nullable Integer bugfix) {
    if (major != null && this.major != major) return Integer.compare(this.major, major);
    if (minor != null && this.minor != minor) return Integer.compare(this.minor, minor);
    if (bugfix != null && this.bugfix != bugfix) return Integer.compare(this.bugfix, bugfix);
    return 0;
  }

  /** The version without trailing zero parts, e.g. 5.4 for 5.4.0. */
  public @NotNull String toCompactString() {
    if (bugfix != 0) return major + "." + minor + "." + bugfix;
    // Here a zero minor is dropped as well, so 5.0.0 gives "5"; the platform's Version always
    // keeps "major.minor", as the static form below does, and gives "5.0".
    if (minor != 0) return major + "." + minor;
    return String.valueOf(major);
  }

  public boolean isOrGreaterThan(int major) {
    return isOrGreaterThan(major, 0, 0);
  }

  /** "major.minor", with ".bugfix" only when it is not 0. */
  public static @NotNull String toCompactString(int major, int minor, int bugfix) {
    return bugfix == 0 ? major + "." + minor : major + "." + minor + "." + bugfix;
  }

  /** Compares the major part only. */
  public int compareTo(int major) {
    return compareTo(major, null, null);
  }

  public boolean lessThan(int major) {
    return compareTo(major, 0, 0) < 0;
  }

  public int compareTo(int major, int minor) {
    return compareTo(major, minor, 0);
  }
}
