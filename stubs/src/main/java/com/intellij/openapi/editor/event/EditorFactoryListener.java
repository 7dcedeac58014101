// Stand-in for the host platform's EditorFactoryListener: told when editors are created and released.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

public interface EditorFactoryListener extends java.util.EventListener {
  default void editorCreated(@NotNull EditorFactoryEvent event) {
  }

  default void editorReleased(@NotNull EditorFactoryEvent event) {
  }
}
