// Stand-in for the host platform's ExtendableTextComponent: a text component with extra buttons inside.
package com.intellij.ui.components.fields;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;

public interface ExtendableTextComponent {
  @NotNull List<Extension> getExtensions();

  void addExtension(@NotNull Extension extension);

  /** A button inside the field: its icon, tool tip and what a click does. */
  interface Extension {
    Icon getIcon(boolean hovered);

    default @Nullable String getTooltip() {
      return null;
    }

    default @Nullable Runnable getActionOnClick() {
      return null;
    }

    static @NotNull Extension create(@NotNull Icon icon, @Nullable String tooltip, @Nullable Runnable action) {
      return new Extension() {
        @Override
        public Icon getIcon(boolean hovered) {
          return icon;
        }

        @Override
        public String getTooltip() {
          return tooltip;
        }

        @Override
        public Runnable getActionOnClick() {
          return action;
        }
      };
    }
  }
}
