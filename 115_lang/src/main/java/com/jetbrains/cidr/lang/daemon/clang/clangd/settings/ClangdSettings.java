/*
 * Holds per-project clangd settings, saved in the workspace file, and keeps them in step with
 * registry and advanced-setting values. Most feature setters go through setProperty. It writes the
 * new value into myState and publishes the matching ClangdSettingsListener event on the project
 * bus. It then recomputes isClangdOn and publishes onClangdOnChanged if the overall state flipped.
 * The constructor subscribes to registry and advanced-setting changes and feeds them back into the
 * same setters. Every public accessor of myState is synchronized on this instance, and getState
 * hands out a copy rather than the live object.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.ui.RegistryBooleanOptionDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.options.advanced.AdvancedSettingsChangeListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.workspace.compiler.ClangFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Saved under the name ClangdSettings in the project's workspace file, so the values are kept per
 * project.
 */
@State(name = "ClangdSettings", storages = {@Storage("$WORKSPACE_FILE$")})
public class ClangdSettings implements PersistentStateComponent<ClangdSettings.StoredState> {
  // Advanced-setting id that seeds enableGlobalCompletionCache; later changes arrive through the
  // constructor's listener.
  private static final String GLOBAL_COMPLETION_CACHE_ID = "clangd.use.global.completion.cache";
  // Advanced-setting id read for the default of indexerOn; a later change only prompts a restart
  // and does not update myState.
  private static final String CLANGD_INDEXER_ID = "clangd.use.indexer";
  // Advanced-setting id read on every call of getKeepObsoleteAst; a change shuts down the running
  // language server.
  private static final String CLANGD_KEEP_OBSOLETE_AST = "clangd.keep.obsolete.ast";

  // Single-warning lists fed into the default flag builders below: the DISABLE lists go to the
  // disabled or as-errors strings, the ENABLE list to the enabled string.
  private static final List<ClangFeatures.Warning> DISABLE_FOR_UnusedInspections =
    Collections.singletonList(ClangFeatures.Warnings.UNUSED_VARIABLE);

  private static final List<ClangFeatures.Warning> DISABLE_FOR_InfiniteRecursion =
    Collections.singletonList(ClangFeatures.Warnings.INFINITE_RECURSION);

  private static final List<ClangFeatures.Warning> DISABLE_FOR_ArrayIndexOufOfBounds =
    Collections.singletonList(ClangFeatures.Warnings.ARRAY_BOUNDS);

  private static final List<ClangFeatures.Warning> ENABLE_FOR_HidesUpperScope =
    Collections.singletonList(ClangFeatures.Warnings.SHADOW);

  private static final List<ClangFeatures.Warning> DISABLE_FOR_FunctionImplicitDeclarationInspection =
    Collections.singletonList(ClangFeatures.Warnings.IMPLICIT_FUNCTION_DECLARATION);

  // First part of the default StoredState.clangWarnings, built from the disable fragments of three
  // warnings.
  @NlsSafe
  private static final String DEFAULT_DISABLED_WARNINGS = makeWarningsDisabled(
    DISABLE_FOR_UnusedInspections,
    DISABLE_FOR_InfiniteRecursion,
    DISABLE_FOR_ArrayIndexOufOfBounds
  );
  // Enable fragments for four warnings, one from a named list and three inline; joined after the
  // disabled and as-errors parts in clangWarnings.
  @NlsSafe
  private static final String DEFAULT_ENABLED_WARNINGS = makeWarningsEnabled(
    ENABLE_FOR_HidesUpperScope,
    Collections.singletonList(ClangFeatures.Warnings.UNINITIALIZED),
    Collections.singletonList(ClangFeatures.Warnings.UNUSED_LABEL),
    Collections.singletonList(ClangFeatures.Warnings.UNUSED_LAMBDA_CAPTURE)
  );
  // Built with getEnabledOnlyThis(true) rather than false, the one difference from the
  // enabled-warnings builder.
  @NlsSafe
  private static final String DEFAULT_DISABLED_ERRORS = makeWarningsAsErrors(DISABLE_FOR_FunctionImplicitDeclarationInspection);

  // Default for clangdMessagesFilters, as newline-separated entries: eight entries when the IDE
  // runs from sources, five otherwise.
  @NlsSafe
  private static final String DEFAULT_MESSAGE_FILTERS = PluginManagerCore.isRunningFromSources() ?
                                                        "<-- clionDefinition\n" + "--> reply:clionDefinition\n" + "--> telemetry/event\n" +
                                                                      "<-- clionDebugDumpMemoryStat\n" + "--> reply:clionDebugDumpMemoryStat\n" +
                                                        "clion-method:clionDefinition\n" + "clion-method:clionDebugDumpMemoryStat\n" +
                                                                      "clion-method:telemetry/event" : "<-- clionDefinition\n" +
                                                                                                       "--> reply:clionDefinition\n" +
                                                                                                       "--> telemetry/event\n" +
                                                                                                       "<-- clionDebugDumpMemoryStat\n" +
                                                                                                       "--> reply:clionDebugDumpMemoryStat";

  public enum CompletionType {
    Builtin(0), Clangd(1);

    private final int value;

    CompletionType(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }

    /**
     * Looks a number up by position in values(), which matches value for both constants.
     * Out-of-range input falls back to Clangd: forValue(0) gives Builtin, while forValue(1),
     * forValue(7) and forValue(-1) give Clangd.
     */
    public static CompletionType forValue(int val) {
      CompletionType[] allValues = values();
      return val >= 0 && val < allValues.length ? allValues[val] : Clangd;
    }
  }

  // Live settings; public accessors read and write it under this object's monitor.
  @NotNull
  private final ClangdSettings.StoredState myState = new ClangdSettings.StoredState();
  @NotNull
  private final Project myProject;

  // Listeners are registered only when the project has a ClangLanguageServiceProvider. The
  // provider is their disposable parent, so they go away when it is disposed. Without a provider,
  // no outside change reaches these settings.
  public ClangdSettings(@NotNull Project project) {
    myProject = project;
    ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(project);
    if (provider != null) {
      // Registry changes call setClangdEnabledImpl directly, so they skip the error that the
      // public setClangdEnabled logs.
      Registry.get("clion.clang.clangd.on").addListener(new RegistryValueListener() {
        public void afterValueChanged(@NotNull RegistryValue value) {
          ClangdSettings.this.setClangdEnabledImpl(value.asBoolean());
        }
      }, provider);

      // Bus connection tied to the provider's lifetime; only three setting ids are handled and all
      // others are ignored.
      ApplicationManager.getApplication().getMessageBus().connect(provider).subscribe(AdvancedSettingsChangeListener.TOPIC,
                                                                                     new AdvancedSettingsChangeListener() {
                                                                                       @Override
                                                                                       public void advancedSettingChanged(@NotNull String id, @NotNull Object oldValue, @NotNull Object newValue) {
                                                                                         if (id.equals(
                                                                                           ClangdSettings.GLOBAL_COMPLETION_CACHE_ID)) {
                                                                                           // Goes through the public setter, so this change
                                                                                           // also runs rehighlight over every open project.
                                                                                           ClangdSettings.this.setGlobalCompletionCacheEnabled(
                                                                                             (Boolean)newValue);
                                                                                         }
                                                                                         else if (id.equals(
                                                                                           ClangdSettings.CLANGD_INDEXER_ID)) {
                                                                                           // Only a restart is suggested, later and outside
                                                                                           // modal dialogs; the stored indexerOn is left as it
                                                                                           // was.
                                                                                           ApplicationManager.getApplication()
                                                                                             .invokeLater(() -> {
                                                                                                            RegistryBooleanOptionDescriptor
                                                                                                              .suggestRestart(null);
                                                                                                          }, ModalityState.NON_MODAL);
                                                                                         }
                                                                                         else if (id.equals(
                                                                                           ClangdSettings.CLANGD_KEEP_OBSOLETE_AST)) {
                                                                                           // When the provider returns no service, nothing is
                                                                                           // shut down.
                                                                                           ClangLanguageService service = provider.getIfStarted();
                                                                                           if (service != null) service.shutDownServer();
                                                                                         }
                                                                                       }
                                                                                     });
      // Mirrors the registry key into parameterInfoViaClangd. setParameterInfoViaClangd writes the
      // same key and fires this listener. By then the field already holds the new value, so
      // setProperty sees no change and the loop stops.
      Registry.get("clang.parameter.info").addListener(new RegistryValueListener() {
        @Override
        public void afterValueChanged(@NotNull RegistryValue registryValue) {
          boolean newValue = registryValue.asBoolean();
          setProperty(
            value -> myState.parameterInfoViaClangd = value,
            ClangdSettingsListener::onParameterInfoViaClangdChanged,
            myState.parameterInfoViaClangd,
            newValue
          );
        }
      }, provider);
    }
  }

  public static ClangdSettings getInstance(@NotNull Project project) {
    return project.getService(ClangdSettings.class);
  }

  // True only when clangd is enabled and at least one feature uses it. Example: clangdEnabled
  // true, with every flag false, completionType Builtin and indexerOn false, gives false.
  // Switching completionType to Clangd then makes it true.
  public synchronized boolean isClangdOn() {
    return this.myState.clangdEnabled && (this.myState.clangdShowErrors ||
                                 this.myState.clangTidyViaClangd ||
                                 this.myState.navigationViaClangd ||
                                 this.myState.parameterInfoViaClangd ||
                                 this.myState.formatViaClangd ||
                                 this.myState.completionType != CompletionType.Builtin ||
                                 this.myState.indexerOn);
  }

  public synchronized boolean isClangdShowErrors() {
    return this.myState.clangdShowErrors;
  }

  // As with every setProperty-based setter, passing the current value publishes nothing.
  public synchronized void setClangdShowErrors(boolean clangdShowErrors) {
    setProperty(
      value -> myState.clangdShowErrors = value,
      ClangdSettingsListener::onClangdShowErrorsChanged,
      myState.clangdShowErrors,
      clangdShowErrors
    );
  }

  public synchronized boolean isClangTidyViaClangd() {
    return this.myState.clangTidyViaClangd;
  }

  public synchronized void setClangTidyViaClangd(boolean clangTidyViaClangd) {
    setProperty(
      value -> myState.clangTidyViaClangd = value,
      ClangdSettingsListener::onClangTidyViaClangdChanged,
      myState.clangTidyViaClangd,
      clangTidyViaClangd
    );
  }

  public synchronized boolean isNavigationViaClangd() {
    return this.myState.navigationViaClangd;
  }

  public synchronized boolean isParameterInfoViaClangd() {
    return this.myState.parameterInfoViaClangd;
  }

  public synchronized void setNavigationViaClangd(boolean navigationViaClangd) {
    setProperty(
      value -> myState.navigationViaClangd = value,
      ClangdSettingsListener::onNavigationViaClangdChanged,
      myState.navigationViaClangd,
      navigationViaClangd
    );
  }

  public synchronized void setParameterInfoViaClangd(boolean parameterInfoViaClangd) {
    setProperty(
      value -> myState.parameterInfoViaClangd = value,
      ClangdSettingsListener::onParameterInfoViaClangdChanged,
      myState.parameterInfoViaClangd,
      parameterInfoViaClangd
    );
    // The state is updated before this write, so the registry listener finds equal values and
    // publishes no second event.
    Registry.get("clang.parameter.info").setValue(parameterInfoViaClangd);
  }

  public synchronized boolean isFormatViaClangd() {
    return this.myState.formatViaClangd;
  }

  public synchronized void setFormatViaClangd(boolean formatViaClangd) {
    setProperty(
      value -> myState.formatViaClangd = value,
      ClangdSettingsListener::onFormatViaClangdChanged,
      myState.formatViaClangd,
      formatViaClangd
    );
  }

  public synchronized CompletionType getCompletionType() {
    return this.myState.completionType;
  }

  public synchronized void setCompletionType(CompletionType completionType) {
    setProperty(
      value -> myState.completionType = value,
      ClangdSettingsListener::onCompletionTypeChanged,
      myState.completionType,
      completionType
    );
  }

  public synchronized boolean getGlobalCompletionCacheEnabled() {
    return this.myState.enableGlobalCompletionCache;
  }

  public synchronized void setGlobalCompletionCacheEnabled(boolean enabled) {
    setProperty(
      value -> myState.enableGlobalCompletionCache = value,
      ClangdSettingsListener::onGlobalCompletionCacheChanged,
      myState.enableGlobalCompletionCache,
      enabled
    );
    // Runs on every call, even when the value is unchanged and no event was published.
    rehighlight();
  }

  public synchronized boolean isClangdEnabled() {
    return this.myState.clangdEnabled;
  }

  // Outside unit-test mode the call is logged as an error, but the value is still applied.
  public synchronized void setClangdEnabled(boolean clangdEnabled) {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      CidrLogService.LOG.error("Enabling clangd in production programmatically? It is allowed from Registry only.");
    }

    setClangdEnabledImpl(clangdEnabled);
  }

  private synchronized void setClangdEnabledImpl(boolean clangdEnabled) {
    setProperty(
      value -> myState.clangdEnabled = value,
      ClangdSettingsListener::onClangdEnabled,
      myState.clangdEnabled,
      clangdEnabled
    );
  }

  @NlsSafe
  @NotNull
  public synchronized String getClangdMessagesFilters() {
    // Never null: a stored null comes back as an empty string.
    return StringUtil.notNullize(this.myState.clangdMessagesFilters);
  }

  // Objects.equals in setProperty lets a stored null be compared with the new string without
  // failing.
  public synchronized void setClangdMessagesFilters(@NlsSafe @NotNull String clangdMessagesFilters) {
    setProperty(
      value -> myState.clangdMessagesFilters = value,
      ClangdSettingsListener::onClangdMessagesFiltersChanged,
      this.myState.clangdMessagesFilters,
      clangdMessagesFilters
    );
  }

  // Not part of the saved state and not synchronized; the advanced setting is read on each call.
  public boolean getKeepObsoleteAst() {
    return AdvancedSettings.getBoolean(CLANGD_KEEP_OBSOLETE_AST);
  }

  public synchronized boolean isIndexerOn() {
    return this.myState.indexerOn;
  }

  // Writes the field directly, so no event is published and no onClangdOnChanged fires, even
  // though indexerOn feeds isClangdOn.
  public synchronized void setIndexerOn(boolean value) {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      CidrLogService.LOG.error("Enabling clangd-indexer in production programmatically? It is allowed from AdvancedSettings only.");
    }
    this.myState.indexerOn = value;
  }

  public synchronized boolean getIndexerShowProgress() {
    return this.myState.indexerShowProgress;
  }

  // This setter and the indexer tuning setters below write the field with no event; only
  // setIndexerUseModules notifies listeners.
  public synchronized void setIndexerShowProgress(boolean value) {
    this.myState.indexerShowProgress = value;
  }

  public synchronized boolean getIndexerSkipBodies() {
    return this.myState.indexerSkipBodies;
  }

  public synchronized void setIndexerSkipBodies(boolean skipBodies) {
    this.myState.indexerSkipBodies = skipBodies;
  }

  public synchronized boolean getIndexerSkipImplicitInstantiations() {
    return this.myState.indexerSkipImplicitInstantiations;
  }

  public synchronized void setIndexerSkipImplicitInstantiations(boolean skipImplicitInstantiations) {
    this.myState.indexerSkipImplicitInstantiations = skipImplicitInstantiations;
  }

  public synchronized int getIndexerModulesCacheMb() {
    return this.myState.indexerModulesCacheMb;
  }

  // No range check is made on the value.
  public synchronized void setIndexerModulesCacheMb(int modulesCacheMb) {
    this.myState.indexerModulesCacheMb = modulesCacheMb;
  }

  public synchronized int getIndexingThreadsNum() {
    return this.myState.indexingThreadsNum;
  }

  public synchronized void setIndexingThreadsNum(int threadsNum) {
    this.myState.indexingThreadsNum = threadsNum;
  }

  public synchronized boolean getIndexerShowDebugMessages() {
    return this.myState.indexerShowDebugMessages;
  }

  public synchronized void setIndexerShowDebugMessages(boolean showDebugMessages) {
    this.myState.indexerShowDebugMessages = showDebugMessages;
  }

  public synchronized boolean getIndexerStaticOnly() {
    return this.myState.indexerStaticOnly;
  }

  public synchronized void setIndexerStaticOnly(boolean staticOnly) {
    myState.indexerStaticOnly = staticOnly;
  }

  public synchronized boolean getIndexerUseModules() {
    return this.myState.indexerUseModules;
  }

  public synchronized void setIndexerUseModules(boolean useModules) {
    setProperty(
      value -> myState.indexerUseModules = value,
      ClangdSettingsListener::onIndexerUseModulesChanged,
      myState.indexerUseModules,
      useModules
    );
  }

  public synchronized boolean getIndexerRestrictUpdatingThreads() {
    return this.myState.restrictUpdatingThreads;
  }

  public synchronized void setIndexerRestrictUpdatingThreads(boolean restrictUpdatingThreads) {
    this.myState.restrictUpdatingThreads = restrictUpdatingThreads;
  }

  @NotNull
  public synchronized String getClangFlags() {
    return StringUtil.notNullize(this.myState.clangWarnings);
  }

  // Stored as given, with no event; getClangFlags turns a null back into an empty string.
  public synchronized void setClangFlags(@NlsSafe @NotNull String clangWarnings) {
    this.myState.clangWarnings = clangWarnings;
  }

  @Override
  @NotNull
  public synchronized ClangdSettings.StoredState getState() {
    return new ClangdSettings.StoredState(this.myState);
  }

  @Override
  public synchronized void loadState(@NotNull ClangdSettings.StoredState state) {
    setClangdShowErrors(state.clangdShowErrors);
    setClangTidyViaClangd(state.clangTidyViaClangd);
    setNavigationViaClangd(state.navigationViaClangd);
    // This setter also writes the registry key, so the loaded value overrides the registry.
    setParameterInfoViaClangd(state.parameterInfoViaClangd);
    setFormatViaClangd(state.formatViaClangd);
    // A missing completion type falls back to the default of a fresh StoredState: Builtin in
    // unit-test mode, Clangd otherwise.
    setCompletionType(state.completionType != null ? state.completionType : new ClangdSettings.StoredState().completionType);
    setClangFlags(state.clangWarnings);
    setClangdMessagesFilters(state.clangdMessagesFilters);
    setIndexerShowProgress(state.indexerShowProgress);
    setIndexerSkipBodies(state.indexerSkipBodies);
    setIndexerSkipImplicitInstantiations(state.indexerSkipImplicitInstantiations);
    setIndexerModulesCacheMb(state.indexerModulesCacheMb);
    setIndexingThreadsNum(state.indexingThreadsNum);
    setIndexerRestrictUpdatingThreads(state.restrictUpdatingThreads);
    setIndexerShowDebugMessages(state.indexerShowDebugMessages);
    setIndexerStaticOnly(state.indexerStaticOnly);
    setIndexerUseModules(state.indexerUseModules);
  }

  @NotNull
  private ClangdSettingsListener getPublisher() {
    // syncPublisher delivers events on the calling thread, so when called from a synchronized
    // setter, listeners run while this object's monitor is held.
    return this.myProject.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC);
  }

  // Static and not tied to this project: drops the PSI caches of every open project.
  public static void rehighlight() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      PsiManager.getInstance(project).dropPsiCaches();
    }
  }

  @NlsSafe
  @SafeVarargs
  @NotNull
  private static String makeWarningsDisabled(List<ClangFeatures.Warning>... warningSets) {
    List<String> args = new ArrayList<>();
    for (List<ClangFeatures.Warning> warnings : warningSets) {
      for (ClangFeatures.Warning warning : warnings) {
        args.addAll(warning.getDisabledOnlyThis());
      }
    }
    return StringUtil.join(args, ",");
  }

  @SafeVarargs
  @NotNull
  private static String makeWarningsEnabled(List<ClangFeatures.Warning>... warningSets) {
    List<String> args = new ArrayList<>();
    for (List<ClangFeatures.Warning> warnings : warningSets) {
      for (ClangFeatures.Warning warning : warnings) {
        args.addAll(warning.getEnabledOnlyThis(false));
      }
    }
    return StringUtil.join(args, ",");
  }

  @SafeVarargs
  @NotNull
  private static String makeWarningsAsErrors(List<ClangFeatures.Warning>... warningSets) {
    List<String> args = new ArrayList<>();
    for (List<ClangFeatures.Warning> warnings : warningSets) {
      for (ClangFeatures.Warning warning : warnings) {
        args.addAll(warning.getEnabledOnlyThis(true));
      }
    }
    return StringUtil.join(args, ",");
  }

  // Does nothing when old and new are equal under Objects.equals, which also handles nulls.
  // Otherwise it samples isClangdOn, stores the value, publishes the property event and samples
  // again. onClangdOnChanged fires only on a change between the two samples. Example:
  // clangdEnabled true with only formatViaClangd active; setFormatViaClangd(false) publishes
  // onFormatViaClangdChanged(false), then onClangdOnChanged(false).
  private <Type> void setProperty(@NotNull Consumer<Type> propertySetter,
                                  @NotNull BiConsumer<ClangdSettingsListener, Type> propertyListener,
                                  Type oldValue,
                                  Type newValue) {
    if (!Objects.equals(newValue, oldValue)) {
      // Must be read before propertySetter runs, otherwise no change of isClangdOn could be
      // detected.
      boolean oldClangdOn = isClangdOn();

      propertySetter.accept(newValue);
      propertyListener.accept(getPublisher(), newValue);

      boolean newClangOn = isClangdOn();
      if (oldClangdOn != newClangOn) {
        getPublisher().onClangdOnChanged(newClangOn);
      }
    }
  }

  // Saved form, whose public fields are what the persistence layer writes. Defaults are taken at
  // construction from unit-test mode, the registry and advanced settings, so instances built at
  // different times may differ.
  static class StoredState {
    /**
     * Error display is off, and completion defaults to Builtin, in unit-test mode.
     */
    public boolean clangdShowErrors = !ApplicationManager.getApplication().isUnitTestMode();
    public boolean clangTidyViaClangd = true;
    public boolean navigationViaClangd = true;
    public boolean parameterInfoViaClangd = true;
    public boolean formatViaClangd = true;
    public ClangdSettings.CompletionType completionType = ApplicationManager.getApplication().isUnitTestMode() ?
                                                          ClangdSettings.CompletionType.Builtin :
                                                          ClangdSettings.CompletionType.Clangd;
    public boolean enableGlobalCompletionCache = AdvancedSettings.getBoolean(GLOBAL_COMPLETION_CACHE_ID);
    public boolean clangdEnabled = Registry.is("clion.clang.clangd.on");
    /**
     * Joins the disabled, as-errors and enabled defaults with commas; -Wconversion is added only
     * in unit-test mode.
     */
    @NlsSafe
    public String clangWarnings = StringUtil.join(
      Arrays.asList(
        DEFAULT_DISABLED_WARNINGS,
        DEFAULT_DISABLED_ERRORS,
        DEFAULT_ENABLED_WARNINGS,
        ApplicationManager.getApplication().isUnitTestMode() ? "-Wconversion" : null
      ),
      ","
    );
    @NlsSafe
    public String clangdMessagesFilters = DEFAULT_MESSAGE_FILTERS;
    public boolean indexerOn = AdvancedSettings.getBoolean(CLANGD_INDEXER_ID);
    public boolean indexerShowProgress = false;
    public boolean indexerSkipBodies = false;
    public boolean indexerSkipImplicitInstantiations = false;
    public int indexerModulesCacheMb = 0;
    public int indexingThreadsNum = 0;
    public boolean indexerShowDebugMessages = false;
    public boolean restrictUpdatingThreads = true;
    public boolean indexerStaticOnly = true;
    public boolean indexerUseModules = true;

    /**
     * Field-by-field copy used by getState; a field left out here would not be saved.
     */
    StoredState(@NotNull ClangdSettings.StoredState other) {
      this.clangdShowErrors = other.clangdShowErrors;
      this.clangTidyViaClangd = other.clangTidyViaClangd;
      this.navigationViaClangd = other.navigationViaClangd;
      this.parameterInfoViaClangd = other.parameterInfoViaClangd;
      this.formatViaClangd = other.formatViaClangd;
      this.completionType = other.completionType;
      this.clangdEnabled = other.clangdEnabled;
      this.clangWarnings = other.clangWarnings;
      this.clangdMessagesFilters = other.clangdMessagesFilters;
      this.enableGlobalCompletionCache = other.enableGlobalCompletionCache;
      this.indexerOn = other.indexerOn;
      this.indexerShowProgress = other.indexerShowProgress;
      this.indexerSkipBodies = other.indexerSkipBodies;
      this.indexerSkipImplicitInstantiations = other.indexerSkipImplicitInstantiations;
      this.indexerModulesCacheMb = other.indexerModulesCacheMb;
      this.indexingThreadsNum = other.indexingThreadsNum;
      this.restrictUpdatingThreads = other.restrictUpdatingThreads;
      this.indexerShowDebugMessages = other.indexerShowDebugMessages;
      this.indexerStaticOnly = other.indexerStaticOnly;
      this.indexerUseModules = other.indexerUseModules;
    }

    /**
     * Defaults-only instance; loadState builds one to read the default completion type.
     */
    StoredState() {
    }
  }
}
