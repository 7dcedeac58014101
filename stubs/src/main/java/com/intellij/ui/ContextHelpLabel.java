// Stand-in for the host platform's ContextHelpLabel: a help icon whose tooltip holds a description and a link.
package com.intellij.ui;

import com.intellij.icons.AllIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JLabel;

/**
 * Help icon; the stub merges all text into a plain tooltip and never runs the link action on
 * click.
 */
public class ContextHelpLabel extends com.intellij.ui.components.JBLabel {
  private final @Nullable Runnable myLinkAction;

  private ContextHelpLabel(@Nullable String title, @NotNull String description, @Nullable Runnable linkAction) {
    super(AllIcons.General.ContextHelp);
    setToolTipText(title == null ? description : title + ": " + description);
    myLinkAction = linkAction;
  }

  public static @NotNull ContextHelpLabel create(@NotNull String description) {
    return new ContextHelpLabel(null, description, null);
  }

  public static @NotNull ContextHelpLabel createWithLink(@Nullable String title, @NotNull String description,
                                                         @NotNull String linkText, @NotNull Runnable linkAction) {
    return new ContextHelpLabel(title, description + " " + linkText, linkAction);
  }

  public @Nullable Runnable getLinkAction() {
    return myLinkAction;
  }
}
