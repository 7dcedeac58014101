// Stand-in for the host platform's DnDEvent: a drag-and-drop in progress and what is dragged.
package com.intellij.ide.dnd;

import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public class DnDEvent {
  public enum DropTargetHighlightingType { RECTANGLE, FILLED_RECTANGLE, H_ARROWS, V_ARROWS, TEXT, ERROR_TEXT }

  private final Object myAttachedObject;
  private boolean myDropPossible;
  private Component myHighlightedComponent;
  private DropTargetHighlightingType myHighlightingType;

  public DnDEvent(@Nullable Object attachedObject) {
    myAttachedObject = attachedObject;
  }

  public @Nullable Object getAttachedObject() {
    return myAttachedObject;
  }

  public void setDropPossible(boolean possible) {
    myDropPossible = possible;
  }

  public boolean isDropPossible() {
    return myDropPossible;
  }

  /**
   * The highlight is only stored here, whereas the platform draws it over the drop target.
   */
  public void setHighlighting(@Nullable Component component, @Nullable DropTargetHighlightingType type) {
    myHighlightedComponent = component;
    myHighlightingType = type;
  }
}
