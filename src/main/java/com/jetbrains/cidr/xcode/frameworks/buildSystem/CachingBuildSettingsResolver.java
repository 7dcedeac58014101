package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.jetbrains.cidr.xcode.model.CoreXcodeWorkspace;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the most frequent resolving operations:
 * <li>Value resolved from all the sources
 * <li>Unresolved value with its source
 * <li>Spec tables required to resolve another value
 * <li>Build setting selector, such as Sdk + Arch setup
 * <li>Variables extracted from the value
 *
 * <li>Only the top level context values are cached.
 * Nested values always cause a cache miss and trigger resolving
 *
 * <h4>Cache Invalidation
 * {@link #cached} method uses one of two trackers - {@link XcodeProjectTrackers#getBuildSettingsTracker()} and {@link ModificationTracker#NEVER_CHANGED}
 * and passes it forward to {@link com.intellij.psi.util.CachedValue}
 *
 * @see ResolvingContext
 */
public abstract class CachingBuildSettingsResolver extends BuildSettingsResolver {

  /// Calculated selector instances, shared between usages
  @NotNull private final CachedValue<BuildSettingSelector> mySelectorCache;
  @NotNull private final CachedValue<BuildSettingSelector> myArchSelectorCache;

  /// Calculated spec tables instances, shared between usages
  @NotNull private final CachedValue<BuildSettingSpecsTables> mySettingSpecsCache;
  @NotNull private final CachedValue<BuildSettingSpecsTables> mySdkSettingSpecsCache;

  /// Cache the resolving values
  @NotNull private final CachedValue<Map<Pair<@NotNull String, ResolvingContext.ResolveKind>, String>> myResolvedValuesCache;
  @NotNull private final CachedValue<Map<String, Ref<BuildSettingValueWithSource>>> myUnresolvedValuesCache;

  /// Cache the var extraction
  @NotNull private final CachedValue<Map<String, List<VariableMatch>>> myExtractedVariablesCache;

  protected CachingBuildSettingsResolver(@NotNull Project project) {
    // The caches read project state, so construction requires read access.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    //noinspection DataFlowIssue
    CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(project);
    XcodeProjectTrackers projectTrackers = workspace != null ? XcodeProjectTrackers.getInstance(project) : null;
    // Without a workspace there is nothing to invalidate on, so the caches are computed once and
    // never expire.
    @NotNull Object[] cacheDeps = {projectTrackers != null ? projectTrackers.getBuildSettingsTracker() : ModificationTracker.NEVER_CHANGED};

    // Selectors are built lazily and rebuilt after the build settings tracker changes.
    mySelectorCache = cached(project, cacheDeps, () -> BuildSettingSelector.sdk(getSdk()).and(BuildSettingSelector.arch(getArchitectures())));
    myArchSelectorCache = cached(project, cacheDeps, () -> BuildSettingSelector.sdk(getSdk()));

    // When SDK and architectures are overridden, resolving SDKROOT shares the common spec tables
    mySettingSpecsCache = createCachedSpecs(project, cacheDeps, null);
    // When both are overridden the specs do not depend on SDKROOT, so one cached table serves
    // both; otherwise SDKROOT needs its own tables to avoid depending on itself.
    mySdkSettingSpecsCache = areSdkAndArchitectureOverridden() ? mySettingSpecsCache : createCachedSpecs(project, cacheDeps, "SDKROOT");

    myResolvedValuesCache = cached(project, cacheDeps, () -> new ConcurrentHashMap<>());
    myUnresolvedValuesCache = cached(project, cacheDeps, () -> new ConcurrentHashMap<>());

    // The result of the extracting is independent of the overall project,
    // so it can be reused between all the resolvers
    myExtractedVariablesCache = cached(project, new Object[]{ModificationTracker.NEVER_CHANGED}, ConcurrentHashMap::new);
  }

  @NotNull
  private static <T> CachedValue<T> cached(@NotNull Project project, @NotNull Object[] cacheTrackers, @NotNull Computable<T> computable) {
    CachedValue<T> result = CachedValuesManager.getManager(project)
      .createCachedValue(() -> CachedValueProvider.Result.create(computable.compute(), cacheTrackers), false);
    //noinspection DataFlowIssue
    return result;
  }

  private CachedValue<BuildSettingSpecsTables> createCachedSpecs(@NotNull Project project, @NotNull Object[] cacheTrackers, @Nullable String forSetting) {
    return cached(project, cacheTrackers, () -> getSpecsTables(forSetting));
  }

  @Override
  @NotNull
  protected String doResolveValue(@Nullable String settingName, @NotNull String toResolve, @NotNull ResolvingContext resolvingContext) {
    // Without a setting name there is no cache key, so resolving goes straight to the superclass.
    if (settingName == null) {
      //noinspection DataFlowIssue
      return super.doResolveValue(null, toResolve, resolvingContext);
    }
    //noinspection DataFlowIssue
    boolean cacheable = resolvingContext.isTopLevelResolve(settingName);
    // Only top-level reads are cached; a nested resolve of the same setting depends on the outer
    // source chain. The key includes the resolve kind because a STRING and a PATH result for one
    // setting can differ.
    @Nullable Pair<String, ResolvingContext.ResolveKind> key = cacheable ? Pair.create(settingName, resolvingContext.getResolveKind()) : null;
    //noinspection DataFlowIssue
    @Nullable String cachedValue = cacheable ? myResolvedValuesCache.getValue().get(key) : null;
    // A null here means either not cacheable or not yet cached; the resolved result is never null,
    // so null is unambiguous.
    if (cachedValue != null) {
      return cachedValue;
    }

    String result = super.doResolveValue(settingName, toResolve, resolvingContext);
    //noinspection DataFlowIssue
    if (cacheable) myResolvedValuesCache.getValue().put(key, result);

    return result;
  }


  @Override
  @NotNull
  protected List<VariableMatch> extractVariables(@NotNull String value) {
    //noinspection DataFlowIssue
    List<VariableMatch> extractedVars = myExtractedVariablesCache.getValue().get(value);
    if (extractedVars == null) {
      // Two threads may both miss and compute; the later put overwrites with an equal result, so
      // the race only costs work.
      extractedVars = super.extractVariables(value);
      //noinspection DataFlowIssue
      myExtractedVariablesCache.getValue().put(value, extractedVars);
    }
    //noinspection DataFlowIssue
    return extractedVars;
  }


  @Override
  @Nullable
  protected BuildSettingValueWithSource doGetUnresolvedValueWithSource(@NotNull String settingName, @NotNull ResolvingContext resolvingContext) {
    //noinspection DataFlowIssue
    boolean cacheable = resolvingContext.isTopLevelResolve(settingName);
    //noinspection DataFlowIssue
    Ref<BuildSettingValueWithSource> cachedValue = cacheable ? myUnresolvedValuesCache.getValue().get(settingName) : null;
    if (cachedValue != null) {
      return cachedValue.get();
    }

    BuildSettingValueWithSource result = super.doGetUnresolvedValueWithSource(settingName, resolvingContext);
    //noinspection DataFlowIssue
    if (cacheable) myUnresolvedValuesCache.getValue().put(settingName, Ref.create(result));

    return result;
  }

  @Override
  @NotNull
  protected BuildSettingSpecsTables getSpecsTables(@NotNull ResolvingContext context) {
    //noinspection DataFlowIssue
    if (context.isGettingValueOrResolving("SDKROOT")) return mySdkSettingSpecsCache.getValue();
    return mySettingSpecsCache.getValue();
  }

  @NotNull
  @Override
  protected final BuildSettingSelector getSelector(@NotNull ResolvingContext resolvingContext) {
    //noinspection DataFlowIssue
    if (resolvingContext.isGettingValueOrResolving("ARCHS")) return myArchSelectorCache.getValue();
    return mySelectorCache.getValue();
  }
}
