// Stand-in for the host platform's EditorNotificationPanel: a banner over an editor with a text and action links.
package com.intellij.ui;

import com.intellij.openapi.fileEditor.FileEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import java.util.LinkedHashMap;
import java.util.Map;

public class EditorNotificationPanel extends JPanel {
  public enum Status {Info, Success, Warning, Error, Promo}

  private final FileEditor myFileEditor;
  private final Status myStatus;
  private String myText = "";
  private final Map<String, Runnable> myActions = new LinkedHashMap<>();

  public EditorNotificationPanel(@Nullable FileEditor fileEditor, @NotNull Status status) {
    myFileEditor = fileEditor;
    myStatus = status;
  }

  public @Nullable FileEditor getFileEditor() {
    return myFileEditor;
  }

  public @NotNull Status getStatus() {
    return myStatus;
  }

  public @NotNull String getText() {
    return myText;
  }

  public void setText(@NotNull String text) {
    myText = text;
  }

  public void createActionLabel(@NotNull String text, @NotNull Runnable action) {
    myActions.put(text, action);
  }

  public @NotNull Map<String, Runnable> getActions() {
    return myActions;
  }

  private final Map<String, String> myActionIds = new LinkedHashMap<>();

  public EditorNotificationPanel() {
    this(null, Status.Info);
  }

  /** A link that performs the registered action of the given id; kept as text to id. */
  public void createActionLabel(@NotNull String text, @NotNull String actionId) {
    myActionIds.put(text, actionId);
  }
}
