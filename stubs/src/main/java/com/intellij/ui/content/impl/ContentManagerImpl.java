// Stand-in for the host platform's ContentManagerImpl: keeps a tool window's tabs and tells its listeners of changes.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentManagerImpl implements ContentManager {
  private final List<Content> myContents = new CopyOnWriteArrayList<>();
  private final List<ContentManagerListener> myListeners = new CopyOnWriteArrayList<>();
  private volatile Content mySelected;

  @Override
  public void addContent(@NotNull Content content) {
    // Unlike the platform's ContentManagerImpl, this stub neither sets the content's manager nor
    // selects the added tab.
    myContents.add(content);
    for (ContentManagerListener listener : myListeners) listener.contentAdded(new ContentManagerEvent(this, content));
  }

  @Override
  public @NotNull List<Content> getContentsList() {
    return new ArrayList<>(myContents);
  }

  @Override
  public Content findContent(String displayName) {
    for (Content content : myContents) {
      if (content.getDisplayName() != null && content.getDisplayName().equals(displayName)) return content;
    }
    return null;
  }

  @Override
  public void removeAllContents(boolean dispose) {
    for (Content content : myContents) removeContent(content, dispose);
  }

  @Override
  public boolean removeContent(@NotNull Content content, boolean dispose) {
    if (!myContents.remove(content)) return false;
    if (mySelected == content) mySelected = null;
    for (ContentManagerListener listener : myListeners) listener.contentRemoved(new ContentManagerEvent(this, content));
    if (dispose) Disposer.dispose(content);
    return true;
  }

  @Override
  public void addContentManagerListener(@NotNull ContentManagerListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeContentManagerListener(@NotNull ContentManagerListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public void setSelectedContent(@NotNull Content content) {
    // The platform also fires selectionChanged to listeners; this stub only records the selection,
    // silently.
    if (myContents.contains(content)) mySelected = content;
  }

  @Override
  public boolean isSelected(@NotNull Content content) {
    return mySelected == content;
  }
}
