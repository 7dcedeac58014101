// Stand-in for the host platform's MemberChooserObjectBase: a chooser entry with a text and an icon.
package com.intellij.codeInsight.generation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class MemberChooserObjectBase implements MemberChooserObject {
  private final String myText;
  private final Icon myIcon;

  public MemberChooserObjectBase(@NotNull String text, @Nullable Icon icon) {
    myText = text;
    myIcon = icon;
  }

  public MemberChooserObjectBase(@NotNull String text) {
    this(text, null);
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }
}
