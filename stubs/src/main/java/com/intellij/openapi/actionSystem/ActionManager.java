// Stand-in for the host platform's ActionManager: the actions that the plugin descriptor registers
// by id, created on first request.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();
  private final Map<String, AnAction> actions = new HashMap<>();

  public static @NotNull ActionManager getInstance() {
    return INSTANCE;
  }

  public synchronized @Nullable AnAction getAction(@NotNull String id) {
    customize();
    AnAction action = actions.get(id);
    if (action == null) {
      for (PluginDescriptorLoader.ActionEntry entry : PluginDescriptorLoader.loaded().actions()) {
        if (entry.id().equals(id) && entry.className() != null) {
          action = (AnAction)PluginDescriptorLoader.instantiate(entry.className());
          // Without a text attribute the text is the action.ID.text key of the actions bundle.
          String text = entry.text() != null ? entry.text() : com.intellij.idea.ActionsBundle.actionTextOrNull(id);
          if (text != null && action.getTemplatePresentation().getText() == null) {
            action.getTemplatePresentation().setText(text);
          }
          actions.put(id, action);
        }
      }
    }
    return action;
  }

  public synchronized @Nullable String getId(@NotNull AnAction action) {
    for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
      if (entry.getValue() == action) return entry.getKey();
    }
    return null;
  }

  public synchronized void registerAction(@NotNull String id, @NotNull AnAction action) {
    actions.put(id, action);
  }

  public synchronized void unregisterAction(@NotNull String id) {
    actions.remove(id);
  }

  public @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
    return new ActionToolbar(place, group, horizontal);
  }

  private boolean customized;

  /** Lets the registered customizers adjust the actions, once, before the first one is given out. */
  private void customize() {
    if (customized || com.intellij.openapi.application.ApplicationManager.getApplication() == null) return;
    customized = true;
    for (com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer customizer :
      com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer.EP_NAME.getExtensionList()) {
      customizer.customize(this);
    }
  }

  /** Puts the action under the id in place of the one registered there, if any. */
  public synchronized void replaceAction(@NotNull String id, @NotNull AnAction newAction) {
    actions.put(id, newAction);
  }
}
