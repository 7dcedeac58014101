// Stand-in for the host Markdown plug-in's CodeFenceLanguageProvider: the language of a code fence info string.
package org.intellij.plugins.markdown.injection;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface CodeFenceLanguageProvider {
  ExtensionPointName<CodeFenceLanguageProvider> EP_NAME = ExtensionPointName.create("org.intellij.markdown.fenceLanguageProvider");

  @Nullable Language getLanguageByInfoString(@NotNull String infoString);

  @NotNull List<LookupElement> getCompletionVariantsForInfoString(@NotNull CompletionParameters parameters);
}
