// Stand-in for the host platform's SimpleColoredComponent: a line of text fragments, each with its
// style, and an icon.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is painted in this stub: text, icon and flags are only stored, whereas the platform's
 * component draws them.
 */
public class SimpleColoredComponent extends JComponent {
  private final List<String> fragments = new ArrayList<>();
  private final List<SimpleTextAttributes> attributes = new ArrayList<>();
  private @Nullable Icon icon;

  public void append(@NotNull String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
    fragments.add(fragment);
    this.attributes.add(attributes);
  }

  public void clear() {
    fragments.clear();
    attributes.clear();
    icon = null;
  }

  public @Nullable Icon getIcon() {
    return icon;
  }

  public void setIcon(@Nullable Icon icon) {
    this.icon = icon;
  }

  /** The text of all fragments. */
  @Override
  public String toString() {
    return String.join("", fragments);
  }

  public @NotNull String getCharSequence(boolean mainOnly) {
    return toString();
  }

  private boolean myIconOnTheRight;

  public void setIconOnTheRight(boolean iconOnTheRight) {
    myIconOnTheRight = iconOnTheRight;
  }

  private boolean myTransparentIconBackground;

  public void setTransparentIconBackground(boolean transparent) {
    myTransparentIconBackground = transparent;
  }
}
