/*
 * Converts between a bracketed location path such as "[suite][test]" and the strings used to run
 * or find doctest tests. create trims the path and splits it into escaped parts once. The instance
 * methods then read those parts to build a command-line pattern, a find path, a configuration name
 * and a test flag. Static helpers wrap and escape raw names so that ',', '[' and ']' inside names
 * survive the round trip.
 */
package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class CidrDoctestTestLinker {
  /**
   * Set only by create and never empty, since both split with limit -1 and singletonList return at
   * least one element.
   */
  List<String> myEscapedPathParts;

  @NonNls
  public static final String DUPLICATE_TAIL = "[cidr#reopen]";
  @NonNls
  public static final String TEMPLATE_PARAM_SEPARATOR = "<";
  @NonNls
  public static final String TEMPLATE_TEXT_SUFFIX = "<*";

  @Contract(pure = true)
  private CidrDoctestTestLinker() {
  }

  @NotNull
  public String getPatternForCommandLine() {
    // A single part is passed through unwrapped. Several parts are re-wrapped, so ["S","T"] gives
    // "[S][T]".
    if (myEscapedPathParts.size() == 1) {
      return myEscapedPathParts.get(0);
    }
    else {
      return "[" + StringUtil.join(myEscapedPathParts, "][") + "]";
    }
  }

  public boolean isTest() {
    // The path needs a second part, and that part must not end in "<*".
    return myEscapedPathParts.size() > 1 && !myEscapedPathParts.get(1).endsWith(TEMPLATE_TEXT_SUFFIX);
  }

  public static String normalizePattern(@NotNull String patternForCommandLine) {
    return patternForCommandLine;
  }

  @NotNull
  public String getFindPath() {
    StringBuilder path = new StringBuilder();
    // Only the second part is kept, behind an empty first part. ["S","T"] gives "[][T]", and any
    // later parts are dropped.
    if (myEscapedPathParts.size() == 1) {
      path.append('[').append(myEscapedPathParts.get(0)).append(']');
    }
    else if (myEscapedPathParts.size() > 1) {
      path.append("[][").append(myEscapedPathParts.get(1)).append(']');
    }
    return path.toString();
  }

  @NotNull
  public String getConfigurationName() {
    // The last part, with its backslash escapes undone, becomes the configuration name.
    return StringUtil.unescapeStringCharacters(myEscapedPathParts.get(myEscapedPathParts.size() - 1));
  }

  @NotNull
  static CidrDoctestTestLinker create(@NotNull String locationTestPath) {
    final CidrDoctestTestLinker linker = new CidrDoctestTestLinker();
    linker.myEscapedPathParts = splitLocationPathToEscapedParts(locationTestPath.trim());
    return linker;
  }

  @NotNull
  static List<String> splitLocationPathToEscapedParts(@NotNull String locationTestPath) {
    if (isWrapped(locationTestPath)) {
      // Any number of trailing "[cidr#reopen]" markers are removed before splitting, so
      // "[S][T][cidr#reopen]" yields ["S","T"] rather than an extra part.
      while (locationTestPath.endsWith(DUPLICATE_TAIL)) {
        locationTestPath = locationTestPath.substring(0, locationTestPath.length() - DUPLICATE_TAIL.length());
      }

      // split on "][" unless the bracket is escaped with a backslash
      return Arrays.asList(locationTestPath.substring(1, locationTestPath.length() - 1).split("(?<!\\\\)]\\[", -1));
    }
    else {
      // An unwrapped path becomes one part, kept verbatim.
      return Collections.singletonList(locationTestPath);
    }
  }

  @NotNull
  public static String getLocationWrapperIfNeed(@NotNull String testPath) {
    if (isWrapped(testPath)) {
      return testPath;
    }
    else {
      // Raw names are escaped before wrapping, so "a]b" becomes "[a\]b]". Input that is already
      // wrapped is returned unchanged.
      return '[' + escapeCommandChars(testPath) + ']';
    }
  }

  private static boolean isWrapped(@NotNull String locationTestPath) {
    // Only the first and last characters are checked, so "[a][b" counts as unwrapped.
    return locationTestPath.startsWith("[") && locationTestPath.endsWith("]");
  }

  @NotNull
  public static String getNoName() {
    //noinspection HardCodedStringLiteral
    return CidrDoctestBundle.message("doctest.test.noname");
  }

  @Contract(pure = true)
  @NotNull
  public static String escapeCommandChars(@NotNull String nameFromCode) {
    // Puts a backslash before each comma and bracket, the characters used here as pattern
    // separator and path delimiters.
    return StringUtil.escapeChars(nameFromCode, ',', '[', ']');
  }
}
