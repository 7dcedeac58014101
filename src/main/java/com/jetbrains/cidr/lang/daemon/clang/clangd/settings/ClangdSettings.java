/*
 * Holds a project's clangd, clang-tidy and indexer preferences in one StoredState, guarded by this
 * object's monitor. The platform persists that state through getState and loadState. Most setters
 * only overwrite a field. The five feature toggles and setIndexerUseModules go through
 * setProperty, which publishes the specific change on the project's ClangdSettingsListener topic.
 * setProperty also sends onClangdOnChanged when the combined isClangdOn result flips. The default
 * clang warnings string is built once, at class initialisation, from ClangFeatures warning lists.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.jetbrains.cidr.lang.workspace.compiler.ClangFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The workspace file is the storage in use; the deprecated other.xml entry lets the platform still
 * read settings kept there.
 */
@State(
    name = "ClangdSettings",
    storages = {
        @Storage(StoragePathMacros.WORKSPACE_FILE),
        @Storage(value = "other.xml", deprecated = true)
    }
)
public class ClangdSettings implements PersistentStateComponent<ClangdSettings.StoredState> {
  private final static List<ClangFeatures.Warning> DISABLE_FOR_UnusedInspections = Collections.singletonList(ClangFeatures.Warnings.UNUSED_WARIABLE);
  private final static List<ClangFeatures.Warning> ENABLE_FOR_HidesUpperScope = Collections.singletonList(ClangFeatures.Warnings.SHADOW);
  private final static List<ClangFeatures.Warning> DISABLE_FOR_FunctionImplicitDeclarationInspection = Collections.singletonList(ClangFeatures.Warnings.IMPLICIT_FUNCTION_DECLARATION);
  // These static strings are computed before any StoredState exists, so the clangWarnings default
  // in StoredState can rely on them.
  private final static String DEFAULT_DISABLED_WARNINGS = makeWarningsDisabled(DISABLE_FOR_UnusedInspections );
  private final static String DEFAULT_ENABLED_WARNINGS = makeWarningsEnabled(ENABLE_FOR_HidesUpperScope );
  private final static String DEFAULT_DISABLED_ERRORS = makeWarningsAsErrors(DISABLE_FOR_FunctionImplicitDeclarationInspection );

  public static final Key<List<String>> DISABLED_WARNINGS = Key.create("DISABLED_WARNINGS");

  @NotNull
  private final Project myProject;
  @NotNull
  private final StoredState myState = new StoredState();

  public ClangdSettings(@NotNull Project project) {
    myProject = project;
  }

  // One instance per project, obtained as a project service.
  public static ClangdSettings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, ClangdSettings.class);
  }

  // The master switch alone is not enough: at least one of the four features must also be on. For
  // example, clangdEnabled true with all four features false gives false.
  public synchronized boolean isClangdOn() {
    return myState.clangdEnabled && (myState.clangdShowErrors || myState.clangTidyViaClangd || myState.navigationViaClangd || myState.formatViaClangd);
  }

  public synchronized boolean isClangdShowErrors() {
    return myState.clangdShowErrors;
  }

  public synchronized void setClangdShowErrors(boolean clangdShowErrors) {
    setProperty(v -> myState.clangdShowErrors = v, ClangdSettingsListener::onClangdShowErrorsChanged, myState.clangdShowErrors, clangdShowErrors);
  }

  public synchronized boolean isClangTidyViaClangd() {
    return myState.clangTidyViaClangd;
  }

  public synchronized void setClangTidyViaClangd(boolean clangTidyViaClangd) {
    setProperty(v -> myState.clangTidyViaClangd = v, ClangdSettingsListener::onClangTidyViaClangdChanged, myState.clangTidyViaClangd, clangTidyViaClangd);
  }

  public synchronized boolean isNavigationViaClangd() {
    return myState.navigationViaClangd;
  }

  public synchronized void setNavigationViaClangd(boolean navigationViaClangd) {
    setProperty(v -> myState.navigationViaClangd = v, ClangdSettingsListener::onNavigationViaClangdChanged, myState.navigationViaClangd, navigationViaClangd);
  }

  public synchronized boolean isFormatViaClangd() {
    return myState.formatViaClangd;
  }

  public synchronized void setFormatViaClangd(boolean formatViaClangd) {
    setProperty(v -> myState.formatViaClangd = v, ClangdSettingsListener::onFormatViaClangdChanged, myState.formatViaClangd, formatViaClangd);
  }

  public synchronized boolean isClangdEnabled() {
    return myState.clangdEnabled;
  }

  public synchronized void setClangdEnabled(boolean clangdEnabled) {
    setProperty(v -> myState.clangdEnabled = v, ClangdSettingsListener::onClangdEnabled, myState.clangdEnabled, clangdEnabled);
  }

  @NotNull
  public synchronized String getClangWarnings() {
    // A loaded state may carry a null warnings string; callers get "" instead.
    return StringUtil.notNullize(myState.clangWarnings);
  }

  private static final String CLANGD_INDEXER_ID = "clangd.use.indexer";

  /**
   * Read live from the advanced setting, so a change applies from the next indexer start.
   */
  public boolean isIndexerOn() {
    // Reads no StoredState field, so it needs no lock.
    return AdvancedSettings.getBoolean(CLANGD_INDEXER_ID);
  }

  public synchronized boolean getIndexerShowProgress() {
    return myState.indexerShowProgress;
  }

  public synchronized void setIndexerShowProgress(boolean value) {
    // Plain indexer setters like this one write the field without notifying any listener, unlike
    // setIndexerUseModules.
    myState.indexerShowProgress = value;
  }

  public synchronized boolean getIndexerSkipBodies() {
    return myState.indexerSkipBodies;
  }

  public synchronized void setIndexerSkipBodies(boolean value) {
    myState.indexerSkipBodies = value;
  }

  public synchronized boolean getIndexerSkipImplicitInstantiations() {
    return myState.indexerSkipImplicitInstantiations;
  }

  public synchronized void setIndexerSkipImplicitInstantiations(boolean value) {
    myState.indexerSkipImplicitInstantiations = value;
  }

  public synchronized int getIndexerModulesCacheMb() {
    return myState.indexerModulesCacheMb;
  }

  public synchronized void setIndexerModulesCacheMb(int value) {
    myState.indexerModulesCacheMb = value;
  }

  public synchronized int getIndexingThreadsNum() {
    return myState.indexingThreadsNum;
  }

  public synchronized void setIndexingThreadsNum(int value) {
    myState.indexingThreadsNum = value;
  }

  public synchronized boolean getIndexerShowDebugMessages() {
    return myState.indexerShowDebugMessages;
  }

  public synchronized void setIndexerShowDebugMessages(boolean value) {
    myState.indexerShowDebugMessages = value;
  }

  public synchronized boolean getIndexerRestrictUpdatingThreads() {
    return myState.restrictUpdatingThreads;
  }

  public synchronized void setIndexerRestrictUpdatingThreads(boolean value) {
    myState.restrictUpdatingThreads = value;
  }

  public synchronized boolean getIndexerUseModules() {
    return myState.indexerUseModules;
  }

  public synchronized void setIndexerUseModules(boolean value) {
    // Of the indexer options, only this one publishes a change event.
    setProperty(v -> myState.indexerUseModules = v, ClangdSettingsListener::onIndexerUseModulesChanged, myState.indexerUseModules, value);
  }

  public synchronized boolean getIndexerStaticOnly() {
    return myState.indexerStaticOnly;
  }

  public synchronized void setIndexerStaticOnly(boolean value) {
    myState.indexerStaticOnly = value;
  }

  public synchronized boolean getIndexerOptimizeIncludeGraph() {
    return myState.indexerOptimizeIncludeGraph;
  }

  public synchronized void setIndexerOptimizeIncludeGraph(boolean value) {
    myState.indexerOptimizeIncludeGraph = value;
  }

  public synchronized void setClangWarnings(@NotNull String clangWarnings) {
    myState.clangWarnings = clangWarnings;
  }

  @Override
  @NotNull
  public synchronized ClangdSettings.StoredState getState() {
    // Returns a copy, so the platform serialises a snapshot that later setter calls cannot alter.
    return new StoredState(myState);
  }

  @Override
  public synchronized void loadState(@NotNull StoredState state) {
    // Values are replayed through the setters rather than copied, so every differing value fires
    // its listener event. clangdEnabled is applied after the four features, so onClangdOnChanged
    // fires when the last change flips the combined state. For example, loading
    // clangdEnabled=false over a running state fires onClangdEnabled(false) and then
    // onClangdOnChanged(false).
    setClangdShowErrors(state.clangdShowErrors);
    setClangTidyViaClangd(state.clangTidyViaClangd);
    setNavigationViaClangd(state.navigationViaClangd);
    setFormatViaClangd(state.formatViaClangd);
    setClangdEnabled(state.clangdEnabled);
    setClangWarnings(state.clangWarnings);
    setIndexerShowProgress(state.indexerShowProgress);
    setIndexerStaticOnly(state.indexerStaticOnly);
    setIndexerOptimizeIncludeGraph(state.indexerOptimizeIncludeGraph);
    setIndexerSkipBodies(state.indexerSkipBodies);
    setIndexerSkipImplicitInstantiations(state.indexerSkipImplicitInstantiations);
    setIndexerModulesCacheMb(state.indexerModulesCacheMb);
    setIndexingThreadsNum(state.indexingThreadsNum);
    setIndexerShowDebugMessages(state.indexerShowDebugMessages);
    setIndexerRestrictUpdatingThreads(state.restrictUpdatingThreads);
    setIndexerUseModules(state.indexerUseModules);
    setCompletionType(state.completionType);
    // The setter requires a non-null string and compares it with equals, so a missing stored value
    // is turned into "" first.
    setClangdMessagesFilters(StringUtil.notNullize(state.clangdMessagesFilters));
  }

  @NotNull
  private ClangdSettingsListener getPublisher() {
    // syncPublisher delivers events on the calling thread, so listeners run while this object's
    // monitor is still held by the synchronized setter.
    return myProject.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC);
  }

  // Applies to every open project, not only this one.
  public static void rehighlight() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      // Increments the PSI modification counter in a write action, waiting until it has run, so
      // cached PSI-derived results are treated as stale.
      final PsiModificationTrackerImpl tracker = (PsiModificationTrackerImpl)PsiManager.getInstance(project).getModificationTracker();
      TransactionGuard.getInstance()
        .submitTransactionAndWait(() -> ApplicationManager.getApplication().runWriteAction((Runnable)tracker::incCounter));
      // The highlighting daemon is restarted only for projects that are initialised and not yet
      // disposed.
      if (project.isInitialized() && !project.isDisposed())
        DaemonCodeAnalyzerEx.getInstanceEx(project).restart();
    }
  }

  @NotNull
  private static String makeWarningsDisabled(final List<ClangFeatures.Warning>... warningSets) {
    final List<String> args = new ArrayList<>();
    for (List<ClangFeatures.Warning> warnings : warningSets) {
      for (ClangFeatures.Warning warning : warnings) {
        args.addAll(warning.getDisabledOnlyThis());
      }
    }
    return StringUtil.join(args, ",");
  }

  @NotNull
  private static String makeWarningsEnabled(final List<ClangFeatures.Warning>... warningSets) {
    final List<String> args = new ArrayList<>();
    for (List<ClangFeatures.Warning> warnings : warningSets) {
      for (ClangFeatures.Warning warning : warnings) {
        // Passing false asks for the arguments that enable the warning as a plain warning.
        args.addAll(warning.getEnabledOnlyThis(false));
      }
    }
    return StringUtil.join(args, ",");
  }

  @NotNull
  private static String makeWarningsAsErrors(final List<ClangFeatures.Warning>... warningSets) {
    final List<String> args = new ArrayList<>();
    for (List<ClangFeatures.Warning> warnings : warningSets) {
      for (ClangFeatures.Warning warning : warnings) {
        // Same as makeWarningsEnabled, but passes true to getEnabledOnlyThis.
        args.addAll(warning.getEnabledOnlyThis(true));
      }
    }
    return StringUtil.join(args, ",");
  }

  // Does nothing when the value is unchanged. Otherwise the combined isClangdOn state is sampled
  // before and after the write, and the property event is sent before any onClangdOnChanged. For
  // example, with clangdEnabled and only clangdShowErrors on, setClangdShowErrors(false) fires
  // onClangdShowErrorsChanged(false) and then onClangdOnChanged(false).
  private void setProperty(@NotNull Consumer<Boolean> propertySetter,
                           @NotNull BiConsumer<ClangdSettingsListener, Boolean> propertyListener,
                           boolean oldValue,
                           boolean newValue) {
    if (newValue != oldValue) {
      final boolean oldClangdOn = isClangdOn();
      propertySetter.accept(newValue);
      propertyListener.accept(getPublisher(), newValue);
      final boolean newClangOn = isClangdOn();
      if (oldClangdOn != newClangOn) {
        getPublisher().onClangdOnChanged(newClangOn);
      }
    }
  }

  // The persisted form: its public fields are the values written and read by the platform's
  // serialiser.
  @SuppressWarnings("unused")
  static class StoredState {
    /**
     * Leaves every field at the defaults given by its initialiser.
     */
    StoredState() {}
    /**
     * Field-by-field copy, used by getState. A new field must be added here and in loadState, or
     * it will not be saved or restored.
     */
    StoredState(@NotNull StoredState other) {
      clangdShowErrors = other.clangdShowErrors;
      clangTidyViaClangd = other.clangTidyViaClangd;
      navigationViaClangd = other.navigationViaClangd;
      formatViaClangd = other.formatViaClangd;
      clangdEnabled = other.clangdEnabled;
      clangWarnings = other.clangWarnings;
      indexerShowProgress = other.indexerShowProgress;
      indexerStaticOnly = other.indexerStaticOnly;
      indexerOptimizeIncludeGraph = other.indexerOptimizeIncludeGraph;
      indexerSkipBodies = other.indexerSkipBodies;
      indexerSkipImplicitInstantiations = other.indexerSkipImplicitInstantiations;
      indexerModulesCacheMb = other.indexerModulesCacheMb;
      indexingThreadsNum = other.indexingThreadsNum;
      indexerShowDebugMessages = other.indexerShowDebugMessages;
      restrictUpdatingThreads = other.restrictUpdatingThreads;
      indexerUseModules = other.indexerUseModules;
      completionType = other.completionType;
      clangdMessagesFilters = other.clangdMessagesFilters;
    }

    /**
     * Error display from clangd is off by default in unit test mode.
     */
    public        boolean clangdShowErrors = !ApplicationManager.getApplication().isUnitTestMode();
    public        boolean clangTidyViaClangd = true;
    public        boolean navigationViaClangd = true;
    public        boolean formatViaClangd = true;
    public        boolean clangdEnabled = true;
    /**
     * Defaults to the disabled warnings, then the warnings-as-errors, then the enabled warnings;
     * unit test mode also appends -Wconversion.
     */
    public        String clangWarnings = StringUtil.join(
      Arrays.asList(DEFAULT_DISABLED_WARNINGS, DEFAULT_DISABLED_ERRORS, DEFAULT_ENABLED_WARNINGS,
                    ApplicationManager.getApplication().isUnitTestMode() ? "-Wconversion" : null),
      ",");

    /**
     * Whether the clangd indexer shows its runs as background progress.
     */
    public        boolean indexerShowProgress = false;
    public        boolean indexerStaticOnly = true;
    public        boolean indexerOptimizeIncludeGraph = false;
    public        boolean indexerSkipBodies = false;
    public        boolean indexerSkipImplicitInstantiations = false;
    public        int indexerModulesCacheMb = 0;
    public        int indexingThreadsNum = 0;
    public        boolean indexerShowDebugMessages = false;
    public        boolean restrictUpdatingThreads = true;
    public        boolean indexerUseModules = true;
    /**
     * Unit test mode defaults to the built-in completion.
     */
    public        CompletionType completionType = ApplicationManager.getApplication().isUnitTestMode() ? CompletionType.Builtin : CompletionType.Clangd;
    public        String clangdMessagesFilters = DEFAULT_MESSAGE_FILTERS;
  }


  /**
   * Which completion the listeners are told about.
   */
  public enum CompletionType {
    /**
     * Each constant's value equals its declaration position, which is what forValue relies on.
     */
    Builtin(0), BuiltinWithClangd(1), Clangd(2);

    private final int value;

    CompletionType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    // The settings page stores the selected combo index; each constant's value is its index.
    public static CompletionType forValue(int value) {
      final CompletionType[] allValues = values();
      // Indexes values() directly. For example, forValue(2) returns Clangd, while forValue(3) or
      // forValue(-1) throws IllegalArgumentException.
      if (value >= 0 && value < allValues.length) {
        return allValues[value];
      }
      throw new IllegalArgumentException("Illegal enum value: " + value);
    }
  }

  // The clangd message filters shown in the clangd log: one entry a line.
  private final static String DEFAULT_MESSAGE_FILTERS = "<-- clionDefinition\n" +
                                                        "--> reply:clionDefinition\n" +
                                                        "--> telemetry/event\n" +
                                                        "<-- clionDebugDumpMemoryStat\n" +
                                                        "--> reply:clionDebugDumpMemoryStat";

  public synchronized CompletionType getCompletionType() {
    return myState.completionType;
  }

  public synchronized void setCompletionType(CompletionType completionType) {
    // Listeners hear only about actual changes; enum constants are compared by identity.
    if (myState.completionType != completionType) {
      myState.completionType = completionType;
      getPublisher().onCompletionTypeChanged(completionType);
    }
  }

  @NotNull
  public synchronized String getClangdMessagesFilters() {
    return StringUtil.notNullize(myState.clangdMessagesFilters);
  }

  public synchronized void setClangdMessagesFilters(@NotNull String clangdMessagesFilters) {
    // A stored null never equals the non-null argument, so replacing a null always notifies
    // listeners.
    if (!clangdMessagesFilters.equals(myState.clangdMessagesFilters)) {
      myState.clangdMessagesFilters = clangdMessagesFilters;
      getPublisher().onClangdMessagesFiltersChanged(clangdMessagesFilters);
    }
  }

  // The settings page names the clang warnings string "clang flags".
  @NotNull
  public synchronized String getClangFlags() {
    return getClangWarnings();
  }

  public synchronized void setClangFlags(@NotNull String clangFlags) {
    setClangWarnings(clangFlags);
  }
}
