/*
 * Recognizes Markdown code fence info strings that name C, C++ or Objective-C variants and maps
 * them to the single Objective-C language, and supplies completion items for the info string.
 * Lookup is a case-insensitive match against a fixed alias set.
 */
package com.jetbrains.cidr.markdown;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.intellij.plugins.markdown.injection.CodeFenceLanguageProvider;
import org.intellij.plugins.markdown.injection.LanguageListCompletionContributor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCMarkdownCodeFenceLanguageProvider implements CodeFenceLanguageProvider {
  /**
   * Aliases are kept in lowercase because lookups lower-case the info string before checking
   * membership.
   */
  private final Set<String> myAliases = ContainerUtil.newHashSet("objective-c", "objc", "obj-c",
                                                   "objective-c++", "objectivec++", "objective-cpp", "objectivecpp", "objc++", "objcpp", "obj-c++", "obj-cpp",
                                                   "c", "c++", "cpp");

  @Override
  public @Nullable Language getLanguageByInfoString(@NotNull String infoString) {
    // Example: "ObjC" lower-cases to "objc" and matches, while "objc " with a trailing space does
    // not, since nothing is trimmed.
    if (myAliases.contains(StringUtil.toLowerCase(infoString))) {
      return OCLanguage.getInstance();
    }
    return null;
  }

  @NotNull
  @Override
  public List<LookupElement> getCompletionVariantsForInfoString(@NotNull CompletionParameters parameters) {
    Icon ocIcon = LanguageListCompletionContributor.createLanguageIcon(OCLanguage.getInstance());
    // Only three labels are offered, though many more aliases are recognized; each item shares the
    // language icon and shows a readable name as type text.
    return Arrays.asList(
      item(ocIcon, "c", "C"),
      item(ocIcon, "c++", "C++"),
      item(ocIcon, "objective-c++", "Objective-C++")
    );
  }

  @NotNull
  private static LookupElementBuilder item(@NotNull Icon icon,
                                           @NotNull String text,
                                           @NotNull String description) {
    return LookupElementBuilder.create(text).withIcon(icon).withTypeText(description);
  }
}
