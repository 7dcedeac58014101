/*
 * Decides whether a clangd message matches any of the regular expressions set in the project's
 * clangd settings, one regex per line. The pattern list is rebuilt whenever the settings listener
 * reports a change, and the subscription ends when the parent disposable is disposed. Without
 * settings the list stays empty and nothing matches.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class ClangMessagesFilter {
  @NotNull
  private volatile List<Pattern> myFilters = Collections.emptyList();

  public ClangMessagesFilter(@NotNull final Project project, @NotNull Disposable parent) {
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    if (settings != null) {
      myFilters = createFilters(settings.getClangdMessagesFilters());
      project.getMessageBus().connect(parent).subscribe(ClangdSettingsListener.TOPIC, new ClangdSettingsListener() {
        @Override
        public void onClangdMessagesFiltersChanged(String value) {
          myFilters = createFilters(StringUtil.notNullize(value));
        }
      });
    }
  }

  public boolean matchesFilter(@NotNull String message) {
    // The reference is read once, so a concurrent update cannot change the list during the loop.
    List<Pattern> aFilters = myFilters;
    for (Pattern filter : aFilters) {
      // find() succeeds on a match anywhere in the message, not only on a match of the whole
      // message.
      if (filter.matcher(message).find()) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static List<Pattern> createFilters(@NotNull String filters) {
    List<Pattern> compiledFilters = new ArrayList<>();
    if (!StringUtil.isEmptyOrSpaces(filters)) {
      // Every line is a whole regex; a blank line trips the assertion, and invalid syntax makes
      // Pattern.compile throw.
      String[] regexes = filters.split("\n");
      for (String regex : regexes) {
        assert !StringUtil.isEmptyOrSpaces(regex);
        compiledFilters.add(Pattern.compile(regex));
      }
    }
    return compiledFilters;
  }
}
