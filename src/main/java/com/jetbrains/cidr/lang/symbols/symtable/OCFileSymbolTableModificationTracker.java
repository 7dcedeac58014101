/*
 * Keeps track, per project, of which files got a new symbol table and which got an invalid one, as
 * announced on the message bus, and bumps the modification count on every change. A consumer takes
 * the accumulated State with getStateAndReset, which stamps it with the current count and starts a
 * fresh one. If that consumer's work is cancelled, restoreStateOnCancel merges the taken sets back
 * into the current State. Every method that reads or replaces the State is synchronized on the
 * tracker.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OCFileSymbolTableModificationTracker extends SimpleModificationTracker {
  public static final Logger LOG = Logger.getInstance(OCFileSymbolTableModificationTracker.class);
  /**
   * The State is replaced rather than cleared, so a State already handed out is not changed by
   * events that arrive later.
   */
  private State state = new State();

  public static class State {
    public OCGlobalProjectSymbolsCache.OCSymbols symbols = null;
    public final Set<VirtualFile> filesWithNewSymbolTable = new HashSet<>();
    public final Set<VirtualFile> filesWithInvalidSymbolTable = new HashSet<>();
    /**
     * Stays -1 until getStateAndReset stamps it, and restore sets it back to -1.
     */
    public long version = -1;

    /**
     * Runs on the current State, so files recorded since the cancelled State was taken are kept
     * alongside the merged-back ones. The assert requires that no symbols were attached since
     * then.
     */
    public void restore(@NotNull final State canceledState,
                        @NotNull OCGlobalProjectSymbolsCache.OCSymbols beforeBuildSymbols) {
      filesWithNewSymbolTable.addAll(canceledState.filesWithNewSymbolTable);
      filesWithInvalidSymbolTable.addAll(canceledState.filesWithInvalidSymbolTable);
      assert symbols == null;
      symbols = beforeBuildSymbols;
      version = -1;
    }
  }

  public OCFileSymbolTableModificationTracker(@NotNull Project project) {
    // Connecting with the project as the parent disposable ends the subscription when the project
    // is disposed.
    project.getMessageBus().connect(project).subscribe(OCFileSymbolTableListener.TOPIC, new OCFileSymbolTableListener() {
      @Override
      public void onFileHasNewSymbolTableInPack(@NotNull final VirtualFile virtualFile) {
        log("FST add ", virtualFile);
        addFileWithNewSymbolTable(virtualFile);
      }

      @Override
      public void onFileHasInvalidSymbolTableInPack(@NotNull final VirtualFile virtualFile) {
        log("FST remove ", virtualFile);
        addFileWithInvalidTable(virtualFile);
      }
      @Override
      public void onAllSymbolTablesDropped() {
        log("FST clear all");
        reset();
      }
    });
  }

  /**
   * Returns the count at the moment of attachment, so the caller can later compare it with a
   * State's version to spot changes made in between.
   */
  synchronized long attachAndReturnCurrentVersion(@NotNull OCGlobalProjectSymbolsCache.OCSymbols symbols) {
    state.symbols = symbols;
    return getModificationCount();
  }

  synchronized void restoreStateOnCancel(@NotNull final State canceledState,
                                         @NotNull OCGlobalProjectSymbolsCache.OCSymbols beforeBuildSymbols) {
    state.restore(canceledState, beforeBuildSymbols);
  }

  @NotNull
  synchronized State getStateAndReset() {
    final State ret = state;
    // For example, if the count is 7 when the State is taken, its version becomes 7.
    ret.version = getModificationCount();
    state = new State();
    return ret;
  }

  /**
   * Drops all recorded files and the attached symbols, yet still increments the count so that
   * holders of an older version see a change.
   */
  synchronized void reset() {
    state = new State();
    incModificationCount();
  }

  synchronized void addFileWithNewSymbolTable(@NotNull final VirtualFile file) {
    state.filesWithNewSymbolTable.add(file);
    incModificationCount();
  }

  synchronized void addFileWithInvalidTable(@NotNull final VirtualFile file) {
    state.filesWithInvalidSymbolTable.add(file);
    incModificationCount();
  }

  public static OCFileSymbolTableModificationTracker getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, OCFileSymbolTableModificationTracker.class);
  }

  public static void log(@NotNull String message, @NotNull Object... details) {
    LOG.debug(message, details);
  }
}
