// Stand-in for the host platform's ContentManager: the tabs of a tool window.
package com.intellij.ui.content;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface ContentManager extends com.intellij.openapi.Disposable {
  void addContent(@NotNull Content content);

  @NotNull List<Content> getContentsList();

  /** The tab with this display name, or null. */
  Content findContent(String displayName);

  void removeAllContents(boolean dispose);

  default @NotNull ContentFactory getFactory() {
    return ContentFactory.getInstance();
  }

  default boolean isDisposed() {
    return false;
  }

  /** Removes the tab; a manager that keeps no tabs has none to remove. */
  default boolean removeContent(@NotNull Content content, boolean dispose) {
    return false;
  }

  default Content @NotNull [] getContents() {
    return getContentsList().toArray(new Content[0]);
  }

  /** A manager that keeps no listeners hears none. */
  default void addContentManagerListener(@NotNull ContentManagerListener listener) {
  }

  default void removeContentManagerListener(@NotNull ContentManagerListener listener) {
  }

  /** Selects the tab; a manager that shows no tabs has none to select. */
  default void setSelectedContent(@NotNull Content content) {
  }

  /** The tab showing the component, or null. */
  default @org.jetbrains.annotations.Nullable Content getContent(@NotNull javax.swing.JComponent component) {
    for (Content content : getContentsList()) {
      if (content.getComponent() == component) return content;
    }
    return null;
  }

  default void setSelectedContent(@NotNull Content content, boolean requestFocus) {
    setSelectedContent(content);
  }

  default void setSelectedContent(@NotNull Content content, boolean requestFocus, boolean forcedFocus) {
    setSelectedContent(content);
  }

  default void setSelectedContent(@NotNull Content content, boolean requestFocus, boolean forcedFocus, boolean implicit) {
    setSelectedContent(content);
  }

  /** Whether the tab is the selected one; a manager that shows no tabs selects none. */
  default boolean isSelected(@NotNull Content content) {
    return false;
  }

  default int getContentCount() {
    return getContentsList().size();
  }

  @Override
  default void dispose() {
    removeAllContents(true);
  }
}
