// Stand-in for the host platform's EditorTextField: a text field backed by a document (here a plain text field over the document's text).
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Text field over a document, built in this stub on a plain text area instead of a platform
 * editor, so syntax highlighting, placeholders and editor customization do nothing.
 */
public class EditorTextField extends JPanel {
  private final @NotNull Document myDocument;
  private final @Nullable Project myProject;
  private final @Nullable FileType myFileType;
  private final JTextArea myText = new JTextArea();
  private final List<EditorSettingsProvider> mySettingsProviders = new ArrayList<>();

  public EditorTextField(@Nullable Document document, @Nullable Project project, @Nullable FileType fileType) {
    super(new BorderLayout());
    myDocument = document != null ? document : new TextDocument(myText);
    myProject = project;
    myFileType = fileType;
    // Typing changes only the text area, and a passed document learns of no edits; the platform
    // field edits the document itself.
    if (document != null) myText.setText(document.getText());
    add(myText, BorderLayout.CENTER);
  }

  public String getText() {
    return myText.getText();
  }

  public void setText(String text) {
    myText.setText(text);
    if (!(myDocument instanceof TextDocument)) myDocument.setText(text != null ? text : "");
  }

  public @NotNull Document getDocument() {
    return myDocument;
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public @Nullable FileType getFileType() {
    return myFileType;
  }

  /** Kept; the providers customize the editor a running IDE creates when the field is shown. */
  public void addSettingsProvider(@NotNull EditorSettingsProvider provider) {
    // Providers are stored but never called in this stub.
    mySettingsProviders.add(provider);
  }

  private @Nullable String myPlaceholder;
  private boolean myShowPlaceholderWhenFocused;
  private final List<com.intellij.openapi.editor.event.DocumentListener> myDocumentListeners = new ArrayList<>();

  public void setPlaceholder(@Nullable String text) {
    myPlaceholder = text;
  }

  public void setShowPlaceholderWhenFocused(boolean show) {
    myShowPlaceholderWhenFocused = show;
  }

  /** The component that takes the focus for the field. */
  public @NotNull javax.swing.JComponent getFocusTarget() {
    return myText;
  }

  /** Kept; a running IDE tells them of the edits of the field's editor document. */
  public void addDocumentListener(@NotNull com.intellij.openapi.editor.event.DocumentListener listener) {
    // Listeners are stored but never notified in this stub; the platform adds them to the
    // document.
    myDocumentListeners.add(listener);
  }

  public EditorTextField(@Nullable Project project, @Nullable FileType fileType) {
    this(null, project, fileType);
  }

  private boolean myOneLineMode = true;

  public void setOneLineMode(boolean oneLineMode) {
    myOneLineMode = oneLineMode;
    // Only toggles wrapping; Enter still inserts newlines, unlike the platform's one-line mode.
    myText.setLineWrap(!oneLineMode);
  }

  public boolean isOneLineMode() {
    return myOneLineMode;
  }

  private boolean myFontInheritedFromLAF = true;

  public void setFontInheritedFromLAF(boolean inherited) {
    myFontInheritedFromLAF = inherited;
  }

  public boolean isFontInheritedFromLAF() {
    return myFontInheritedFromLAF;
  }

  /** A document over the field's own text. */
  private static final class TextDocument implements Document {
    private final JTextArea myArea;

    private TextDocument(JTextArea area) {
      myArea = area;
    }

    @Override
    public @NotNull CharSequence getCharsSequence() {
      return myArea.getText();
    }

    @Override
    public int getLineCount() {
      return myArea.getLineCount();
    }

    @Override
    public int getLineStartOffset(int line) {
      try {
        return myArea.getLineStartOffset(line);
      }
      catch (javax.swing.text.BadLocationException e) {
        throw new IndexOutOfBoundsException(e.getMessage());
      }
    }

    @Override
    public int getLineEndOffset(int line) {
      try {
        return myArea.getLineEndOffset(line);
      }
      catch (javax.swing.text.BadLocationException e) {
        throw new IndexOutOfBoundsException(e.getMessage());
      }
    }

    @Override
    public int getLineNumber(int offset) {
      try {
        return myArea.getLineOfOffset(offset);
      }
      catch (javax.swing.text.BadLocationException e) {
        throw new IndexOutOfBoundsException(e.getMessage());
      }
    }

    @Override
    public void setText(@NotNull CharSequence text) {
      myArea.setText(text.toString());
    }
  }

  public EditorTextField() {
    this(null, null, null);
  }
  public EditorTextField(@NotNull String text) {
    this(null, null, null);
    setText(text);
  }

  /** The editor a running IDE shows in the field; none here, the field edits its own text. */
  protected @Nullable com.intellij.openapi.editor.ex.EditorEx createEditor() {
    // Returns null in this stub; the platform builds an editor over the document.
    return null;
  }
}
