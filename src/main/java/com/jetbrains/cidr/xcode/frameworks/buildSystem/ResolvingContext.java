package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.util.containers.MultiMap;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// A context is used to track the value sources and circular dependencies and store the session-level fields
/// <li>{@link #myResolveKind} - kind of the requested value (string or path)
/// <li>{@link #myShouldEscapeInGroup} - whether values nested in a group should be escaped
/// <li>{@link #myCurrentlyResolving} and {@link #myCurrentlyGettingValue} - sets of setting names that are being resolved or read at the moment
/// <li>{@link #myValueSources} - Map from the setting name to the nested source chain.
/// The tail element is the current source of the setting
class ResolvingContext {

  @NotNull private final ResolveKind myResolveKind;
  @NotNull private final Set<String> myCurrentlyResolving;
  @NotNull private final Set<String> myCurrentlyGettingValue;
  @NotNull private final MultiMap<String, BuildSettingValuesProvider> myValueSources;
  private final boolean myShouldEscapeInGroup;

  /**
   * Kind of value requested.
   */
  public enum ResolveKind {
    STRING,
    PATH
  }

  ResolvingContext() {
    this(ResolveKind.STRING);
  }

  ResolvingContext(boolean shouldEscapeInGroup) {
    this(ResolveKind.STRING, shouldEscapeInGroup);
  }

  ResolvingContext(@NotNull ResolveKind resolveKind) {
    this(resolveKind, false);
  }

  ResolvingContext(@NotNull ResolveKind resolveKind, boolean shouldEscapeInGroup) {
    // Each public constructor starts a fresh session with empty tracking state.
    this(resolveKind, shouldEscapeInGroup, new THashSet<>(), new THashSet<>(), new MultiMap<>());
  }

  private ResolvingContext(@NotNull ResolveKind resolveKind,
                           boolean shouldEscapeInGroup,
                           @NotNull Set<String> resolving,
                           @NotNull Set<String> gettingValue,
                           @NotNull MultiMap<String, BuildSettingValuesProvider> valueSources) {
    myResolveKind = resolveKind;
    myShouldEscapeInGroup = shouldEscapeInGroup;
    myCurrentlyResolving = resolving;
    myCurrentlyGettingValue = gettingValue;
    myValueSources = valueSources;
  }

  /**
   * @param partOfGroup see {@link #myShouldEscapeInGroup}
   * @return a context sharing the state but without escaping in group, if this one escapes in group and partOfGroup is set; otherwise this
   */
  @NotNull
  public ResolvingContext childContext(boolean partOfGroup) {
    // The child shares the same sets and source map, so cycle tracking and source chains stay
    // common to the whole session; only the escaping flag differs.
    return partOfGroup && myShouldEscapeInGroup ? new ResolvingContext(myResolveKind, false, myCurrentlyResolving, myCurrentlyGettingValue, myValueSources) : this;
  }

  public boolean shouldEscapeInGroup() {
    return myShouldEscapeInGroup;
  }

  @NotNull
  public ResolveKind getResolveKind() {
    return myResolveKind;
  }

  /**
   * Marks the setting as being resolved
   *
   * @param settingName setting to mark
   */
  public void startResolving(@NotNull String settingName) {
    myCurrentlyResolving.add(settingName);
  }

  public void finishResolving(@NotNull String settingName) {
    myCurrentlyResolving.remove(settingName);
    // MultiMap.get is cast to List so the last-added source can be removed; the source chain is
    // used as a stack.
    List<BuildSettingValuesProvider> sources = (List<BuildSettingValuesProvider>) myValueSources.get(settingName);
    // Finishing a setting that never had a source set leaves the chain unchanged.
    if (sources.size() > 0) sources.remove(sources.size() - 1);
  }

  public void setValueSource(@NotNull String settingName, @NotNull BuildSettingValuesProvider source) {
    myValueSources.putValue(settingName, source);
  }

  public boolean isTopLevelResolve(@NotNull String settingName) {
    // A setting is top level while it has no source pushed for it, meaning it is not nested inside
    // another read of itself.
    return myValueSources.get(settingName).isEmpty();
  }

  @Nullable
  public BuildSettingValuesProvider getValueSource(@NotNull String settingName) {
    List<BuildSettingValuesProvider> sources = (List<BuildSettingValuesProvider>) myValueSources.get(settingName);
    // The tail is the innermost, current source; null when no source is set.
    return sources.isEmpty() ? null : sources.get(sources.size() - 1);
  }

  public void startGettingValue(@NotNull String name) {
    myCurrentlyGettingValue.add(name);
  }

  public void finishGettingValue(@NotNull String name) {
    myCurrentlyGettingValue.remove(name);
  }

  public boolean isGettingValueOrResolving(@NotNull String settingName) {
    // True when the setting is anywhere on the current resolve or read stack, so callers can pick
    // inputs that do not depend on it.
    return myCurrentlyResolving.contains(settingName) || myCurrentlyGettingValue.contains(settingName);
  }
}
