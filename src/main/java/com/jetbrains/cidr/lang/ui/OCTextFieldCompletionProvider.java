package com.jetbrains.cidr.lang.ui;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.util.TextFieldCompletionProvider;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completion of a text field from the values its adapter collects: the items matching the prefix
 * before the caret are offered with the adapter's name, icon and type text.
 */
public abstract class OCTextFieldCompletionProvider<T> extends TextFieldCompletionProvider {
  @NotNull protected final OCFieldAdapter<T> myAdapter;

  protected OCTextFieldCompletionProvider(@NotNull OCFieldAdapter<T> adapter) {
    myAdapter = adapter;
  }

  /**
   * The items for the prefix; cached asks for a quick answer from what is already known.
   */
  @NotNull
  public abstract Collection<T> getItems(@NotNull String prefix, boolean cached, CompletionParameters parameters);

  @NotNull
  public Collection<T> collectValuesFromProject(@NotNull Project project, @Nullable Condition<T> condition) {
    return myAdapter.collectValuesFromProject(project, condition);
  }

  @NotNull
  public PrefixMatcher createPrefixMatcher(@NotNull String prefix) {
    return myAdapter.createPrefixMatcher(prefix);
  }

  @Nullable
  public String getPrefix(@NotNull String currentText, int offset) {
    return myAdapter.getPrefix(currentText, offset);
  }

  @NotNull
  public CompletionResultSet applyPrefixMatcher(@NotNull CompletionResultSet result, @NotNull String prefix) {
    return result.withPrefixMatcher(createPrefixMatcher(prefix));
  }

  @Override
  protected void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result) {
    String itemPrefix = getPrefix(text, offset);
    if (itemPrefix == null) return;
    CompletionResultSet items = applyPrefixMatcher(result, itemPrefix);
    for (T item : getItems(itemPrefix, false, null)) {
      items.addElement(LookupElementBuilder.create(myAdapter.getName(item))
                         .withIcon(myAdapter.getIcon(item))
                         .withTypeText(myAdapter.getTypeText(item)));
    }
  }
}
