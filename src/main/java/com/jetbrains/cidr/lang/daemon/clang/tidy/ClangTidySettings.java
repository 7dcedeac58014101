/*
 * Keeps the clang-tidy settings in one State object, which the platform saves to and loads from
 * clangTidy.xml through getState and loadState. Every getter and setter reads or writes a field of
 * that object directly, so a change is stored without any extra step. Besides the choice of
 * binary, it remembers a clang-tidy version, a set of check names and a set of MISRA check names.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Which clang-tidy binary runs: the built-in one, or the external one at the given path when that
 * is chosen. Kept for the whole application.
 */
@State(name = "ClangTidySettings", storages = @Storage("clangTidy.xml"))
public class ClangTidySettings implements PersistentStateComponent<ClangTidySettings.State> {
  /**
   * The public fields are the part that gets saved. An empty externalClangTidyPath makes
   * ClangTidyUtil.getCustomClangTidyPath return null even when useExternalClangTidy is true.
   */
  public static class State {
    public boolean useExternalClangTidy = false;
    @Nullable public String externalClangTidyPath = "";
    @Nullable public String previousClangTidyVersion = null;
    @Nullable public Set<String> previousClangTidyChecks = null;
    @NotNull public Set<String> availableMisraChecks = new HashSet<>();
  }

  @NotNull private State myState = new State();

  @Nullable
  public static ClangTidySettings getInstance() {
    return ApplicationManager.getApplication().getService(ClangTidySettings.class);
  }

  public boolean getUseExternalClangTidy() {
    return myState.useExternalClangTidy;
  }

  public void setUseExternalClangTidy(boolean useExternalClangTidy) {
    myState.useExternalClangTidy = useExternalClangTidy;
  }

  @Nullable
  public String getExternalClangTidyPath() {
    return myState.externalClangTidyPath;
  }

  public void setExternalClangTidyPath(@Nullable String externalClangTidyPath) {
    myState.externalClangTidyPath = externalClangTidyPath;
  }

  @Nullable
  public String getPreviousClangTidyVersion() {
    return myState.previousClangTidyVersion;
  }

  public void setPreviousClangTidyVersion(@Nullable String previousClangTidyVersion) {
    myState.previousClangTidyVersion = previousClangTidyVersion;
  }

  @Nullable
  public Set<String> getPreviousClangTidyChecks() {
    return myState.previousClangTidyChecks;
  }

  public void setPreviousClangTidyChecks(@Nullable Set<String> previousClangTidyChecks) {
    myState.previousClangTidyChecks = previousClangTidyChecks;
  }

  /**
   * Returns the stored set itself, not a copy, so adding to it changes the saved state.
   */
  @NotNull
  public Set<String> getAvailableMisraChecks() {
    return myState.availableMisraChecks;
  }

  public void setAvailableMisraChecks(@NotNull Set<String> availableMisraChecks) {
    myState.availableMisraChecks = availableMisraChecks;
  }

  @NotNull
  @Override
  public State getState() {
    return myState;
  }

  /**
   * Swaps in the loaded object whole, so a set taken from a getter before this call still belongs
   * to the old state.
   */
  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }
}
