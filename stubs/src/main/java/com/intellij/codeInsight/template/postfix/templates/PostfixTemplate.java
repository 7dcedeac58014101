// Stand-in for the host platform's PostfixTemplate: a named completion that rewrites "expr.key" into a template.
package com.intellij.codeInsight.template.postfix.templates;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the platform class, this stub declares no isApplicable or expand, so it never checks
 * where a template applies and never expands one.
 */
public abstract class PostfixTemplate {
  private final @NotNull String myId;
  private final @NotNull String myPresentableName;
  private final @NotNull String myKey;
  private final @NotNull String myExample;
  private final @Nullable PostfixTemplateProvider myProvider;

  protected PostfixTemplate(@Nullable String id, @NotNull String name, @NotNull String example, @Nullable PostfixTemplateProvider provider) {
    this(id, name, "." + name, example, provider);
  }

  protected PostfixTemplate(@Nullable String id, @NotNull String name, @NotNull String key, @NotNull String example,
                            @Nullable PostfixTemplateProvider provider) {
    myId = id != null ? id : getClass().getName() + "#" + key;
    myPresentableName = name;
    myKey = key;
    myExample = example;
    myProvider = provider;
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull String getPresentableName() {
    return myPresentableName;
  }

  public @NotNull String getKey() {
    return myKey;
  }

  public @NotNull String getExample() {
    return myExample;
  }

  public @Nullable PostfixTemplateProvider getProvider() {
    return myProvider;
  }

  public boolean isEditable() {
    return true;
  }
}
