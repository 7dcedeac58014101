/*
 * Forwards a fixed set of TextDocumentService calls to the wrapped service, unchanged and
 * returning the delegate's futures. A subclass overrides the calls it wants to observe or alter.
 * Only the methods overridden here reach the delegate. Every other TextDocumentService method
 * falls back to the interface's default implementation instead.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Passes the document requests the IDE uses to another text document service; subclasses override the
 * ones they watch.
 */
public class TextDocumentServiceAdapter implements TextDocumentService {
  /**
   * The one piece of state; every forwarding method uses it, and the adapter keeps nothing else.
   */
  @NotNull private final TextDocumentService myDelegate;

  public TextDocumentServiceAdapter(@NotNull TextDocumentService delegate) {
    myDelegate = delegate;
  }

  @Override
  public void didOpen(DidOpenTextDocumentParams params) {
    // The four sync notifications are abstract in the interface, so they must be forwarded. The
    // requests that follow are a chosen subset.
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
  public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams position) {
    // Request results are the delegate's futures as is, with no wrapping, timeout or fallback
    // added here.
    return myDelegate.completion(position);
  }

  @Override
  public CompletableFuture<Hover> hover(HoverParams params) {
    return myDelegate.hover(params);
  }

  @Override
  public CompletableFuture<SignatureHelp> signatureHelp(SignatureHelpParams params) {
    return myDelegate.signatureHelp(params);
  }

  @Override
  public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {
    return myDelegate.definition(params);
  }

  @Override
  public CompletableFuture<List<? extends Location>> references(ReferenceParams params) {
    return myDelegate.references(params);
  }

  @Override
  public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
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
    // Passing on any request not listed here takes a new override. Without one, the call stops at
    // the interface default and never reaches the delegate.
    return myDelegate.rename(params);
  }
}
