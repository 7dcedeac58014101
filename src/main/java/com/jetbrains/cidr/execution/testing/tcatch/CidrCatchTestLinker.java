/*
 * Converts a test location path such as "[Test][Section]" into the pattern handed to the Catch
 * executable, and converts that pattern back into command-line arguments. create splits the path
 * into escaped parts. A single part becomes the pattern itself, and several parts become
 * "section-run([Test][Section])". addCommandLineParams reverses this: the first part becomes the
 * test argument, and each later part follows a "-c" flag once it is unescaped and its prefix is
 * re-spaced for the detected internal Catch version.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class CidrCatchTestLinker {
  /**
   * Set only by create. Each part keeps its backslash escapes until a getter unescapes it.
   */
  List<String> myEscapedPathParts;

  @Contract(pure = true)
  private CidrCatchTestLinker() {
  }

  @NotNull
  public String getPatternForCommandLine() {
    // For example, ["Foo"] gives "Foo", while ["Foo", "Bar"] gives "section-run([Foo][Bar])".
    if (myEscapedPathParts.size() == 1) return myEscapedPathParts.get(0);

    return SECTION_RUN_START + '[' + StringUtil.join(myEscapedPathParts, "][") + ']' + SECTION_RUN_END;
  }

  private static final String SECTION_RUN_START = "section-run(";
  private static final String SECTION_RUN_END = ")";


  public static void addCommandLineParams(@NotNull GeneralCommandLine cl, @NotNull String patternForCommandLine) {
    List<String> escapedTestOrSectionNames = splitPattern(patternForCommandLine);
    // The test name is added in its escaped form. Only the section names after it are unescaped.
    if (escapedTestOrSectionNames.size() > 0) cl.addParameter(escapedTestOrSectionNames.get(0));
    for (int i = 1; i < escapedTestOrSectionNames.size(); ++i) {
      cl.addParameter("-c");
      String sectionName = StringUtil.unescapeStringCharacters(escapedTestOrSectionNames.get(i));
      // PREFIX_DECODERS is indexed by the internal Catch version, and only the first matching
      // prefix is replaced. For example, under index 0, "When: x" becomes "    When: x".
      for (String[] start2wrap : PREFIX_DECODERS[CidrCatchTestUtil.getInternalCatchVersion()]) {
        if (sectionName.startsWith(start2wrap[0])) {
          sectionName = start2wrap[1] + sectionName.substring(start2wrap[0].length());
          break;
        }
      }
      cl.addParameter(sectionName);
    }
  }

  public static List<String> splitPattern(@NotNull String patternForCommandLine) {
    if (isSectionPattern(patternForCommandLine)) {
      // Stripping "section-run(" and ")" leaves "[a][b]", which the splitter breaks into escaped
      // parts. Any other pattern stays as a single test name.
      return splitLocationPathToEscapedParts(patternForCommandLine.substring(SECTION_RUN_START.length(), patternForCommandLine.length() - SECTION_RUN_END.length()));
    }
    else {
      return Collections.singletonList(patternForCommandLine);
    }
  }

  @NotNull
  public String getFindPath() {
    // Returns the first part unescaped, which is the top-level test case name.
    return StringUtil.unescapeStringCharacters(myEscapedPathParts.get(0));
  }

  @NotNull
  public String getConfigurationName() {
    // Returns the last part, which is the deepest section or, when there is only one part, the
    // test itself.
    return StringUtil.unescapeStringCharacters(myEscapedPathParts.get(myEscapedPathParts.size() - 1));
  }

  @NotNull
  static CidrCatchTestLinker create(@NotNull String locationTestPath) {
    final CidrCatchTestLinker linker = new CidrCatchTestLinker();
    // Trimming first means surrounding whitespace does not stop isWrapped from recognising the
    // brackets.
    linker.myEscapedPathParts = CidrCatchTestLinker.splitLocationPathToEscapedParts(locationTestPath.trim());
    return linker;
  }

  @NotNull
  private static List<String> splitLocationPathToEscapedParts(@NotNull String locationTestPath) {
    // For example, "[Foo][Bar\]]" splits into "Foo" and "Bar\]". A path without brackets becomes a
    // single escaped part.
    return
      isWrapped(locationTestPath) ? // split at "][" that is not preceded by a backslash
      Arrays.asList(locationTestPath.substring(1, locationTestPath.length() - 1).split("(?<!\\\\)]\\[")) :
      Collections.singletonList(prepareTestPathForPattern(locationTestPath))
    ;
  }

  @NotNull
  public static String getLocationWrapperIfNeed(@NotNull String testPath) {
    // For example, "a,b" becomes "[a\,b]", while a path that is already wrapped is returned
    // unchanged.
    return isWrapped(testPath) ? testPath : '[' + prepareTestPathForPattern(testPath) + ']';
  }

  @Contract(pure = true)
  @NotNull
  public static String prepareTestPathForPattern(@NotNull String testNameOrLocationPath) {
    // Section patterns pass through unchanged so that their own brackets are not escaped.
    return isSectionPattern(testNameOrLocationPath) ? testNameOrLocationPath : StringUtil.escapeChars(testNameOrLocationPath, ',', '[', ']');
  }

  private static boolean isSectionPattern(@NotNull String patternForCommandLine) {
    return patternForCommandLine.startsWith(SECTION_RUN_START) && patternForCommandLine.endsWith(SECTION_RUN_END);
  }

  private static boolean isWrapped(@NotNull String locationTestPath) {
    // Checks both ends, so "[a" or "a]" does not count as wrapped.
    return locationTestPath.startsWith("[") && locationTestPath.endsWith("]");
  }

  // indexed by the internal Catch version
  private static final String[][][] PREFIX_DECODERS = new String[][][]{
    new String[][]{
      {"Given: ", "   Given: "},
      {"When: ", "    When: "},
      {"Then: ", "    Then: "},
      {"And: ", "     And: "},
    },
    new String[][]{
      {"Given: ", "    Given: "},
      {"When: ", "     When: "},
      {"And when: ", " And when: "},
      {"Then: ", "     Then: "},
      {"And: ", "      And: "},
    },
    new String[][]{
    }
  };
}
