// Stand-in for the host platform's ErrorTreeElement: one node of an error tree view (a message or a group), with its kind.
package com.intellij.ide.errorTreeView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class ErrorTreeElement {
  public static final ErrorTreeElement[] EMPTY_ARRAY = new ErrorTreeElement[0];

  private ErrorTreeElementKind myKind;

  protected ErrorTreeElement() {
    this(ErrorTreeElementKind.GENERIC);
  }

  protected ErrorTreeElement(@NotNull ErrorTreeElementKind kind) {
    myKind = kind;
  }

  public @NotNull ErrorTreeElementKind getKind() {
    return myKind;
  }

  public void setKind(@NotNull ErrorTreeElementKind kind) {
    myKind = kind;
  }

  public abstract String @NotNull [] getText();

  public abstract Object getData();

  public abstract String getExportTextPrefix();

  public @Nullable Icon getIcon() {
    return null;
  }

  public @NotNull String getPresentableText() {
    return String.join(" ", getText());
  }

  @Override
  public String toString() {
    return getPresentableText();
  }
}
