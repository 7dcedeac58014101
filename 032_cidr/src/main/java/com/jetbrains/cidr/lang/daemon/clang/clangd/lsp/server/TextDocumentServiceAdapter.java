/*
 * Wraps another TextDocumentService and passes each text-document request and notification
 * straight to it, returning the delegate's own future or result untouched. The delegate is the
 * only state, so call order, threading and error handling are whatever the delegate does. The
 * class is public and not final, so a subclass can override single methods to intercept one
 * request while the rest keep forwarding.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CallHierarchyItem;
import org.eclipse.lsp4j.CallHierarchyParams;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.ColorInformation;
import org.eclipse.lsp4j.ColorPresentation;
import org.eclipse.lsp4j.ColorPresentationParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentColorParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentLink;
import org.eclipse.lsp4j.DocumentLinkParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.PrepareRenameResult;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResolveCallHierarchyItemParams;
import org.eclipse.lsp4j.ResolveTypeHierarchyItemParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.TypeHierarchyItem;
import org.eclipse.lsp4j.TypeHierarchyParams;
import org.eclipse.lsp4j.WillSaveTextDocumentParams;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.jetbrains.annotations.NotNull;

public class TextDocumentServiceAdapter implements TextDocumentService {

  /**
   * Set once in the constructor and never replaced, so every call on one adapter reaches the same
   * target; a null here would only surface as a NullPointerException on the first forwarded call.
   */
  private final @NotNull TextDocumentService myDelegate;

  public TextDocumentServiceAdapter(@NotNull TextDocumentService delegate) {
    myDelegate = delegate;
  }

  @Override
  public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams position) {
    // The params object goes through as is; the Either result lets the delegate answer with a
    // plain item list or a CompletionList, and the adapter keeps whichever side it picked.
    return myDelegate.completion(position);
  }

  @Override
  public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem unresolved) {
    // The unresolved item is handed on unchanged, so any data it carries from the completion step
    // reaches the delegate.
    return myDelegate.resolveCompletionItem(unresolved);
  }

  @Override
  public CompletableFuture<Hover> hover(TextDocumentPositionParams position) {
    return myDelegate.hover(position);
  }

  @Override
  public CompletableFuture<SignatureHelp> signatureHelp(TextDocumentPositionParams position) {
    return myDelegate.signatureHelp(position);
  }

  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> declaration(TextDocumentPositionParams params) {
    // Declaration, definition, type definition and implementation all return the delegate's Either
    // of Location or LocationLink lists without conversion between the two forms.
    return myDelegate.declaration(params);
  }

  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(TextDocumentPositionParams position) {
    return myDelegate.definition(position);
  }

  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> typeDefinition(TextDocumentPositionParams position) {
    return myDelegate.typeDefinition(position);
  }

  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> implementation(TextDocumentPositionParams position) {
    return myDelegate.implementation(position);
  }

  @Override
  public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
    // ReferenceParams carries its context object, so the delegate still sees whether the
    // declaration should be included.
    return myDelegate.references(params);
  }

  @Override
  public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(TextDocumentPositionParams position) {
    return myDelegate.documentHighlight(position);
  }

  @Override
  public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(DocumentSymbolParams params) {
    return myDelegate.documentSymbol(params);
  }

  @Override
  public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
    // The result may mix bare Commands and CodeActions; both pass through in the delegate's order.
    return myDelegate.codeAction(params);
  }

  @Override
  public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
    return myDelegate.codeLens(params);
  }

  @Override
  public CompletableFuture<CodeLens> resolveCodeLens(CodeLens unresolved) {
    // Resolves a lens previously returned by codeLens; the lens object is forwarded unchanged.
    return myDelegate.resolveCodeLens(unresolved);
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
    // The formatting requests only return edit lists; nothing is applied to any document here.
    return myDelegate.formatting(params);
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams params) {
    return myDelegate.rangeFormatting(params);
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(DocumentOnTypeFormattingParams params) {
    return myDelegate.onTypeFormatting(params);
  }

  @Override
  public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
    return myDelegate.rename(params);
  }

  @Override
  public void didOpen(DidOpenTextDocumentParams params) {
    // Notifications return nothing; they return once the delegate's call returns, and any
    // exception the delegate throws reaches the caller directly.
    myDelegate.didOpen(params);
  }

  @Override
  public void didChange(DidChangeTextDocumentParams params) {
    myDelegate.didChange(params);
  }

  @Override
  public void didClose(DidCloseTextDocumentParams params) {
    myDelegate.didClose(params);
  }

  @Override
  public void didSave(DidSaveTextDocumentParams params) {
    myDelegate.didSave(params);
  }

  @Override
  public void willSave(WillSaveTextDocumentParams params) {
    myDelegate.willSave(params);
  }

  @Override
  public CompletableFuture<List<TextEdit>> willSaveWaitUntil(WillSaveTextDocumentParams params) {
    // Unlike willSave, this form returns a future of edits, which is the delegate's own future, so
    // completing or cancelling it acts on the delegate's work.
    return myDelegate.willSaveWaitUntil(params);
  }

  @Override
  public CompletableFuture<List<DocumentLink>> documentLink(DocumentLinkParams params) {
    return myDelegate.documentLink(params);
  }

  @Override
  public CompletableFuture<DocumentLink> documentLinkResolve(DocumentLink params) {
    return myDelegate.documentLinkResolve(params);
  }

  @Override
  public CompletableFuture<List<ColorInformation>> documentColor(DocumentColorParams params) {
    return myDelegate.documentColor(params);
  }

  @Override
  public CompletableFuture<List<ColorPresentation>> colorPresentation(ColorPresentationParams params) {
    return myDelegate.colorPresentation(params);
  }

  @Override
  public CompletableFuture<List<FoldingRange>> foldingRange(FoldingRangeRequestParams params) {
    return myDelegate.foldingRange(params);
  }

  @Override
  public CompletableFuture<Either<Range, PrepareRenameResult>> prepareRename(TextDocumentPositionParams params) {
    // The delegate can answer with a bare Range or a PrepareRenameResult; the adapter does not
    // unwrap either.
    return myDelegate.prepareRename(params);
  }

  @Override
  public CompletableFuture<TypeHierarchyItem> typeHierarchy(TypeHierarchyParams params) {
    // The type and call hierarchy requests forward their params the same way, including the
    // resolve variants.
    return myDelegate.typeHierarchy(params);
  }

  @Override
  public CompletableFuture<TypeHierarchyItem> resolveTypeHierarchy(ResolveTypeHierarchyItemParams params) {
    return myDelegate.resolveTypeHierarchy(params);
  }

  @Override
  public CompletableFuture<CallHierarchyItem> callHierarchy(CallHierarchyParams params) {
    return myDelegate.callHierarchy(params);
  }

  @Override
  public CompletableFuture<CallHierarchyItem> resolveCallHierarchy(ResolveCallHierarchyItemParams params) {
    return myDelegate.resolveCallHierarchy(params);
  }
}
