/*
 * Shared keyword expectations and helpers for completion tests on C-family code. The Objective-C
 * and C++ statement lists are built by putting their own keywords in front of the C list. The
 * Objective-C++ collection merges those two lists. expectSingleVariant writes a prefix at a
 * marker, completes once and compares the whole file, while the expectCompletion overloads
 * delegate straight to the fixture.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CidrCompletionTestCase extends OCCodeInsightTestCase {

  /**
   * Base list that both the Objective-C and C++ lists extend, so any change here also changes them
   * and the merged Objective-C++ set.
   */
  protected static final List<String> C_standardStatementCompletionsWithoutDirectives =
      Arrays.asList("asm()", "char", "do", "double", "enum", "float", "for", "goto", "int", "if", "auto", "register", "volatile", "long",
                    "return", "short", "signed", "sizeof()", "struct", "switch", "typedef", "typeof()", "union", "unsigned", "void", "while",
                    "static", "const");
  protected static final List<String> OBJC_standardStatementCompletionsWithoutDirectives =
      ContainerUtil.prepend(C_standardStatementCompletionsWithoutDirectives, "@autoreleasepool {}", "@protocol()", "@selector()",
                            "@synchronized() {}", "@throw", "@try {}");
  protected static final List<String> CPP_standardStatementCompletionsWithoutDirectives =
      ContainerUtil.prepend(C_standardStatementCompletionsWithoutDirectives, "alignas()", "alignof()", "bool", "char16_t", "char32_t", "class",
                            "const_cast<>", "constexpr", "decltype()", "delete", "dynamic_cast<>",
                            "false", "new", "noexcept()", "nullptr", "reinterpret_cast<>", "requires", "static_assert()", "static_cast<>",
                            "template", "thread_local", "throw", "true", "try {}", "typeid()", "typename", "using", "wchar_t", "and",
                            "and_eq", "bitand", "bitor", "compl", "not", "not_eq", "or", "or_eq", "xor", "xor_eq");
  /**
   * A HashSet rather than a list: every C keyword occurs in both source lists, and the set keeps
   * one copy of each but loses order.
   */
  protected static final Set<String> OBJCPP_standardStatementCompletionsWithoutDirectives =
      new HashSet<>(ContainerUtil.concat(OBJC_standardStatementCompletionsWithoutDirectives, CPP_standardStatementCompletionsWithoutDirectives));
  /**
   * Separate from the statement lists and not derived from them; it also contains the Objective-C
   * names self, _cmd and super.
   */
  protected static final List<String> standardExpressionCompletionsWithoutDirectives =
      Arrays.asList("char", "double", "enum", "float", "int", "auto", "register", "volatile", "long", "self", "_cmd", "super", "short",
                    "signed", "sizeof", "struct", "typedef", "typeof", "union", "unsigned", "void", "static", "const");

  protected void expectSingleVariant(String textWithTokens, String completionPrefix, String selectedLookup) {
    expectSingleVariant(textWithTokens, completionPrefix, selectedLookup, false);
  }

  /**
   * Every $$ in textWithTokens is replaced. Example: "int x = $$;" with prefix "siz" and lookup
   * "sizeof()" is configured as "int x = siz<caret>;", and after complete(1) the file must equal
   * "int x = sizeof()<caret>;". If the lookup already contains <caret>, it is used as given, so
   * the caret can be expected inside it.
   */
  protected void expectSingleVariant(String textWithTokens, String completionPrefix, String selectedLookup, boolean cpp) {
    if (cpp) configureByTextOCpp(textWithTokens.replace("$$", completionPrefix + "<caret>"));
    else configureByTextOC(textWithTokens.replace("$$", completionPrefix + "<caret>"));
    myCodeInsightFixture.complete(1);
    checkResult(textWithTokens.replace("$$", selectedLookup.contains("<caret>") ? selectedLookup : selectedLookup + "<caret>"));
  }

  public void expectCompletion(String filePath, String... expectedResult) {
    myCodeInsightFixture.expectCompletion(filePath, expectedResult);
  }

  /**
   * Same as the overload above, with autoSelectTime also passed through to the fixture.
   */
  public void expectCompletion(String filePath, int autoSelectTime, String... expectedResult) {
    myCodeInsightFixture.expectCompletion(filePath, autoSelectTime, expectedResult);
  }
}
