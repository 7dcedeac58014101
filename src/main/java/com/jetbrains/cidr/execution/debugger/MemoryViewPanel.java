/*
 * Shows one memory document at a time in a card-layout panel, where each card pairs a file editor
 * for the document's virtual file with the goto-address panel attached to that editor. create
 * builds the panel around a first card, and showDocument either reuses the card cached for a
 * document or builds a new one, then switches the layout to it and can navigate to an address. A
 * card is dropped from the map and layout when its document's disposable is disposed. The getters
 * read whichever card was shown most recently.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.WriteIntentReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.XExpression;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc;
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MemoryViewPanel implements ComponentContainer {
  private final @NotNull CardLayout myLayout = new CardLayout();
  private final @NotNull JPanel myComponent = new JPanel(myLayout);
  private final @NotNull Project myProject;

  private final @NotNull Map<CidrMemoryDoc<?>, Card> myCards = new HashMap<>();
  /**
   * Set by the constructor and by showDocument, and read by the focus and editor getters.
   */
  private @NotNull Card myCurrentCard;

  private record Card(
    @NotNull String name,
    @NotNull CidrMemoryDoc<?> document,
    @NotNull FileEditor fileEditor,
    @NotNull GotoAddressPanel gotoAddressPanel,
    @NotNull JPanel component
  ) {
  }

  private MemoryViewPanel(@NotNull Project project, @NotNull Card card) {
    myProject = project;
    myCurrentCard = card;

    addCard(card);
    myLayout.show(myComponent, card.name());
  }

  /**
   * Returns null when no editor provider handles the document's file, or when the editor has no
   * goto-address panel.
   */
  public static @Nullable MemoryViewPanel create(@NotNull Project project, @NotNull CidrMemoryDoc<?> document) {
    Card card = createCard(project, document);
    if (card == null) {
      return null;
    }

    MemoryViewPanel memoryViewPanel = new MemoryViewPanel(project, card);
    // Registering the editor with the panel means it is disposed along with the panel.
    Disposer.register(memoryViewPanel, card.fileEditor());
    return memoryViewPanel;
  }

  /**
   * Returns false only when the document has no card yet and createCard cannot build one. The
   * expression is shown first, then the card is made visible, and only then is navigation to the
   * address done.
   */
  public boolean showDocument(@NotNull CidrMemoryDoc<?> document, @NotNull XExpression expression, @Nullable Address address) {
    Card card = myCards.get(document);
    if (card == null) {
      // Building a card for a new document runs inside WriteIntentReadAction.compute. The initial
      // card built by create is not wrapped this way.
      card = WriteIntentReadAction.compute(() -> createCard(myProject, document));
      if (card == null) {
        return false;
      }

      addCard(card);
      Disposer.register(this, card.fileEditor());
    }

    GotoAddressPanel gotoAddressPanel = card.gotoAddressPanel();
    gotoAddressPanel.showExpression(expression);

    myCurrentCard = card;
    myLayout.show(myComponent, card.name());

    // With a null address, the call only updates the expression field and switches cards.
    if (address != null) {
      gotoAddressPanel.navigateToAddress(address, expression);
    }
    return true;
  }

  private void addCard(@NotNull Card card) {
    myCards.put(card.document(), card);
    myComponent.add(card.component(), card.name());

    // When the document's disposable goes away, its card leaves the map and layout and its editor
    // is disposed, so a later showDocument for that document builds a fresh card. The hook is also
    // disposed with this panel, so the document does not hold on to the panel.
    Disposable hook = () -> removeCard(card);
    Disposer.register(card.document().getDisposable(), hook);
    Disposer.register(this, () -> Disposer.dispose(hook));
  }

  /**
   * Runs from the document-disposal hook. Removing the map entry lets a later showDocument build a
   * fresh card for the same document.
   */
  private void removeCard(@NotNull Card card) {
    myCards.remove(card.document());
    myComponent.remove(card.component());

    Disposer.dispose(card.fileEditor());
  }

  private static @Nullable Card createCard(@NotNull Project project, @NotNull CidrMemoryDoc<?> document) {
    List<FileEditorProvider> providers = FileEditorProviderManager.getInstance().getProviderList(project, document.getVirtualFile());
    if (providers.isEmpty()) {
      return null;
    }

    // Only the first provider is used. For example, with providers [A, B], A creates the editor
    // and B is ignored.
    FileEditorProvider provider = providers.get(0);
    FileEditor fileEditor = provider.createEditor(project, document.getVirtualFile());

    GotoAddressPanel gotoAddressPanel = GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY.get(fileEditor);
    if (gotoAddressPanel == null) {
      // An editor that lacks the panel under GOTO_ADDRESS_FILE_EDITOR_KEY is disposed here,
      // because no card will own it.
      Disposer.dispose(fileEditor);
      return null;
    }

    JPanel component = new JPanel(new BorderLayout());
    component.add(gotoAddressPanel, BorderLayout.PAGE_START);
    component.add(fileEditor.getComponent());

    // The file path becomes the card name, which addCard and show use as the CardLayout key.
    return new Card(document.getVirtualFile().getPath(), document, fileEditor, gotoAddressPanel, component);
  }

  /**
   * The body is empty. When the panel is disposed, Disposer still disposes the editors and hooks
   * registered to it.
   */
  @Override
  public void dispose() {
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myComponent;
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    // Focus goes to the preferred component of the current card's goto-address panel.
    return myCurrentCard.gotoAddressPanel().getPreferredFocusedComponent();
  }

  public @NotNull FileEditor getFileEditor() {
    return myCurrentCard.fileEditor();
  }

  public @NotNull GotoAddressPanel getGotoAddressPanel() {
    return myCurrentCard.gotoAddressPanel();
  }
}
