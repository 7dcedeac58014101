// Stand-in for the host platform's MacroManager: replaces $Name$ occurrences in a text by what the given macros expand to.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MacroManager {
  private static final Pattern OCCURRENCE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)(\\([^$]*\\))?\\$");

  private MacroManager() {
  }

  /**
   * Replaces each {@code $Name$} (or {@code $Name(args)$}) of one of {@code macros} by what {@code expander} gives for it;
   * an occurrence of another name, or one the expander gives null for, stays as it is.
   */
  public static @NotNull String expandMacros(@NotNull String text,
                                             @NotNull Collection<? extends Macro> macros,
                                             @NotNull BiFunction<? super Macro, ? super String, @Nullable String> expander) {
    Matcher matcher = OCCURRENCE.matcher(text);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String replacement = null;
      for (Macro macro : macros) {
        if (macro.getName().equals(matcher.group(1))) {
          replacement = expander.apply(macro, matcher.group());
          break;
        }
      }
      matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  private static final MacroManager INSTANCE = new MacroManager();

  public static @NotNull MacroManager getInstance() {
    return INSTANCE;
  }

  /** Expands the macros the descriptor registers (com.intellij.macro) in the text; other occurrences stay as they are. */
  public @Nullable String expandSilentMacros(@Nullable String text, boolean firstQueueExpand,
                                            @NotNull com.intellij.openapi.actionSystem.DataContext dataContext)
    throws Macro.ExecutionCancelledException {
    if (text == null) return null;
    java.util.List<Macro> macros = com.intellij.openapi.extensions.ExtensionPointName.<Macro>create("com.intellij.macro").getExtensionList();
    return expandMacros(text, macros, (macro, occurrence) -> macro.expandOccurence(dataContext, occurrence));
  }
}
