/*
 * Holds one project's clangd settings and saves them in the workspace file. Every getter and
 * setter holds this object's monitor. Each setter sends its change through setProperty, which
 * writes the field, publishes that property's event on the project message bus, and publishes
 * onClangdOnChanged when the result of isClangdOn flips. The constructor ties the clangd registry
 * flag to the enabled state. getState hands out a copy. loadState replays the stored values
 * through the setters, so listeners see only values that really change.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.CidrLogService;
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

/*
 * This storage puts all settings into the project workspace file.
 */
@State(name = "ClangdSettings", storages = @Storage(value = "$WORKSPACE_FILE$"))
public class ClangdSettings implements PersistentStateComponent<ClangdSettings.StoredState> {
  /**
   * Single-warning lists that the static fields below turn into the default comma-joined flag
   * strings.
   */
  private static final List<ClangFeatures.Warning> DISABLE_FOR_UnusedInspections = Collections.singletonList(ClangFeatures.Warnings.UNUSED_VARIABLE);
  private static final List<ClangFeatures.Warning> DISABLE_FOR_InfiniteRecursion = Collections.singletonList(ClangFeatures.Warnings.INFINITE_RECURSION);
  private static final List<ClangFeatures.Warning> ENABLE_FOR_HidesUpperScope = Collections.singletonList(ClangFeatures.Warnings.SHADOW);
  private static final List<ClangFeatures.Warning> DISABLE_FOR_FunctionImplicitDeclarationInspection = Collections
    .singletonList(ClangFeatures.Warnings.IMPLICIT_FUNCTION_DECLARATION);

  /**
   * Joins the getDisabledOnlyThis arguments of both warnings with commas.
   */
  @NlsSafe private static final String DEFAULT_DISABLED_WARNINGS = makeWarningsDisabled(DISABLE_FOR_UnusedInspections, DISABLE_FOR_InfiniteRecursion);

  /**
   * Uses getEnabledOnlyThis(false), which keeps these warnings as plain warnings rather than
   * errors.
   */
  @NlsSafe private static final String DEFAULT_ENABLED_WARNINGS =
    makeWarningsEnabled(ENABLE_FOR_HidesUpperScope,
                        Collections.singletonList(ClangFeatures.Warnings.UNINITIALIZED),
                        Collections.singletonList(ClangFeatures.Warnings.UNUSED_LABEL),
                        Collections.singletonList(ClangFeatures.Warnings.UNUSED_LAMBDA_CAPTURE));

  /**
   * Uses getEnabledOnlyThis(true), the same call as the enabled list but asking for error
   * severity.
   */
  @NlsSafe private static final String DEFAULT_DISABLED_ERRORS = makeWarningsAsErrors(DISABLE_FOR_FunctionImplicitDeclarationInspection);

  /**
   * Newline-separated filter entries. When the IDE runs from sources, three clion-method entries
   * are added after the five entries both branches share.
   */
  @NlsSafe private static final String DEFAULT_MESSAGE_FILTERS =
    PluginManagerCore.isRunningFromSources() ? "<-- clionDefinition\n" +
                                               "--> reply:clionDefinition\n" +
                                               "--> telemetry/event\n" +
                                               "<-- clionDebugDumpMemoryStat\n" +
                                               "--> reply:clionDebugDumpMemoryStat\n" +
                                               "clion-method:clionDefinition\n" +
                                               "clion-method:clionDebugDumpMemoryStat\n" +
                                               "clion-method:telemetry/event" :
                                               "<-- clionDefinition\n" +
                                               "--> reply:clionDefinition\n" +
                                               "--> telemetry/event\n" +
                                               "<-- clionDebugDumpMemoryStat\n" +
                                               "--> reply:clionDebugDumpMemoryStat";

  /**
   * The persisted form. Its public fields hold the values, and their defaults are computed each
   * time a new instance is built.
   */
  static class StoredState {
    /**
     * Error display from clangd starts off in unit-test mode and on otherwise.
     */
    public boolean clangdShowErrors = !ApplicationManager.getApplication().isUnitTestMode();
    public boolean clangTidyViaClangd = true;
    public boolean navigationViaClangd = true;
    public boolean formatViaClangd = true;
    public CompletionType completionType = ApplicationManager.getApplication().isUnitTestMode() ? CompletionType.Builtin : CompletionType.Clangd;
    /**
     * Starts from the registry flag. The registry listener in the constructor keeps it in step
     * afterwards.
     */
    public boolean clangdEnabled = Registry.is("clion.clang.clangd.on");

    /**
     * Joins the three default strings with commas. In unit-test mode, -Wconversion is added as a
     * fourth element.
     */
    @NlsSafe public String clangWarnings = StringUtil.join(Arrays.asList(
      DEFAULT_DISABLED_WARNINGS,
      DEFAULT_DISABLED_ERRORS,
      DEFAULT_ENABLED_WARNINGS,
      ApplicationManager.getApplication().isUnitTestMode() ? "-Wconversion" : null
    ), ",");
    @NlsSafe public String clangdMessagesFilters = DEFAULT_MESSAGE_FILTERS;

    StoredState() { }

    /**
     * Field-by-field copy, so the object returned from getState is separate from the live state.
     */
    StoredState(@NotNull StoredState other) {
      clangdShowErrors = other.clangdShowErrors;
      clangTidyViaClangd = other.clangTidyViaClangd;
      navigationViaClangd = other.navigationViaClangd;
      formatViaClangd = other.formatViaClangd;
      completionType = other.completionType;
      clangdEnabled = other.clangdEnabled;
      clangWarnings = other.clangWarnings;
      clangdMessagesFilters = other.clangdMessagesFilters;
    }
  }

  /**
   * Each constant's value equals its ordinal (0, 1, 2), and forValue depends on that to index
   * values() directly.
   */
  public enum CompletionType {
    Builtin(0),
    BuiltinWithClangd(1),
    Clangd(2);

    private final int value;

    CompletionType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Example: 1 returns BuiltinWithClangd, while 3 or -1 throws IllegalArgumentException.
     */
    public static CompletionType forValue(int value) {
      final CompletionType[] allValues = CompletionType.values();

      if (value >= 0 && value < allValues.length) {
        return allValues[value];
      }

      throw new IllegalArgumentException("Illegal enum value: " + value);
    }
  }

  public static final Key<List<String>> DISABLED_WARNINGS = Key.create("DISABLED_WARNINGS");

  @NotNull private final StoredState myState;
  @NotNull private final Project myProject;

  /**
   * The registry listener is added only when a ClangLanguageServiceProvider exists, and the
   * provider is passed as its disposable. Registry changes go to setClangdEnabledImpl, so they
   * skip the error log in setClangdEnabled but still fire events.
   */
  public ClangdSettings(@NotNull Project project) {
    myState = new StoredState();
    myProject = project;

    final ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(myProject);
    if (provider != null) {
      Registry.get("clion.clang.clangd.on").addListener(new RegistryValueListener() {
        @Override
        public void afterValueChanged(@NotNull RegistryValue value) {
          setClangdEnabledImpl(value.asBoolean());
        }
      }, provider);
    }
  }

  public static ClangdSettings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, ClangdSettings.class);
  }

  /**
   * True only if clangd is enabled and at least one feature uses it. Example: enabled, every
   * boolean false and completion Builtin gives false, while switching completion to Clangd gives
   * true.
   */
  public synchronized boolean isClangdOn() {
    return myState.clangdEnabled && (
      myState.clangdShowErrors ||
      myState.clangTidyViaClangd ||
      myState.navigationViaClangd ||
      myState.formatViaClangd ||
      myState.completionType != CompletionType.Builtin
    );
  }

  public synchronized boolean isClangdShowErrors() {
    return myState.clangdShowErrors;
  }

  /**
   * Each setter passes a field writer, the matching listener method, the current value and the
   * requested value to setProperty.
   */
  public synchronized void setClangdShowErrors(boolean clangdShowErrors) {
    setProperty(value -> myState.clangdShowErrors = value, ClangdSettingsListener::onClangdShowErrorsChanged, myState.clangdShowErrors, clangdShowErrors);
  }

  public synchronized boolean isClangTidyViaClangd() {
    return myState.clangTidyViaClangd;
  }

  public synchronized void setClangTidyViaClangd(boolean clangTidyViaClangd) {
    setProperty(value -> myState.clangTidyViaClangd = value, ClangdSettingsListener::onClangTidyViaClangdChanged, myState.clangTidyViaClangd, clangTidyViaClangd);
  }

  public synchronized boolean isNavigationViaClangd() {
    return myState.navigationViaClangd;
  }

  public synchronized void setNavigationViaClangd(boolean navigationViaClangd) {
    setProperty(value -> myState.navigationViaClangd = value, ClangdSettingsListener::onNavigationViaClangdChanged, myState.navigationViaClangd, navigationViaClangd);
  }

  public synchronized boolean isFormatViaClangd() {
    return myState.formatViaClangd;
  }

  public synchronized void setFormatViaClangd(boolean formatViaClangd) {
    setProperty(value -> myState.formatViaClangd = value, ClangdSettingsListener::onFormatViaClangdChanged, myState.formatViaClangd, formatViaClangd);
  }

  public synchronized CompletionType getCompletionType() {
    return myState.completionType;
  }

  /**
   * Because setProperty compares with Objects.equals, passing null is compared safely and stored
   * like any other value.
   */
  public synchronized void setCompletionType(CompletionType completionType) {
    setProperty(value -> myState.completionType = value, ClangdSettingsListener::onCompletionTypeChanged, myState.completionType, completionType);
  }

  public synchronized boolean isClangdEnabled() {
    return myState.clangdEnabled;
  }

  public synchronized void setClangdEnabled(boolean clangdEnabled) {
    // Outside unit tests this logs an error, but the value is still applied.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      CidrLogService.LOG.error("Enabling clangd in production programmatically? It is allowed from Registry only.");
    }
    setClangdEnabledImpl(clangdEnabled);
  }

  private synchronized void setClangdEnabledImpl(boolean clangdEnabled) {
    setProperty(value -> myState.clangdEnabled = value, ClangdSettingsListener::onClangdEnabled, myState.clangdEnabled, clangdEnabled);
  }

  @NotNull
  @NlsSafe
  public synchronized String getClangdMessagesFilters() {
    // A null stored value comes back as an empty string.
    return StringUtil.notNullize(myState.clangdMessagesFilters);
  }

  public synchronized void setClangdMessagesFilters(@NlsSafe @NotNull String clangdMessagesFilters) {
    setProperty(value -> myState.clangdMessagesFilters = value, ClangdSettingsListener::onClangdMessagesFiltersChanged,
                myState.clangdMessagesFilters, clangdMessagesFilters);
  }

  @NotNull
  public synchronized String getClangFlags() {
    return StringUtil.notNullize(myState.clangWarnings);
  }

  /**
   * Writes the field directly, so no listener event fires and isClangdOn is not rechecked.
   */
  public synchronized void setClangFlags(@NlsSafe @NotNull String clangWarnings) {
    myState.clangWarnings = clangWarnings;
  }

  @Override
  @NotNull
  public synchronized ClangdSettings.StoredState getState() {
    return new StoredState(myState);
  }

  @Override
  public synchronized void loadState(@NotNull ClangdSettings.StoredState state) {
    setClangdShowErrors(state.clangdShowErrors);
    setClangTidyViaClangd(state.clangTidyViaClangd);
    setNavigationViaClangd(state.navigationViaClangd);
    setFormatViaClangd(state.formatViaClangd);
    setCompletionType(state.completionType);
    setClangFlags(state.clangWarnings);
    setClangdMessagesFilters(state.clangdMessagesFilters);
  }

  @NotNull
  private ClangdSettingsListener getPublisher() {
    // The synchronous publisher runs listeners on the calling thread. Since every caller of
    // setProperty is synchronized, listeners run while this object's monitor is held.
    return myProject.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC);
  }

  /**
   * Drops the PSI caches of every open project, not just this settings object's project, so all of
   * them are highlighted again.
   */
  public static void rehighlight() {
    Arrays.stream(ProjectManager.getInstance().getOpenProjects())
      .forEach(p -> PsiManager.getInstance(p).dropPsiCaches());
  }

  @NlsSafe @NotNull
  private static String makeWarningsDisabled(List<ClangFeatures.Warning>... warningsList) {
    final List<String> args = new ArrayList<>();
    for (final List<ClangFeatures.Warning> it : warningsList) {
      for (final ClangFeatures.Warning warning : it) {
        args.addAll(warning.getDisabledOnlyThis());
      }
    }
    return StringUtil.join(args, ",");
  }

  @NotNull
  private static String makeWarningsEnabled(List<ClangFeatures.Warning>... warningsList) {
    final List<String> args = new ArrayList<>();
    for (final List<ClangFeatures.Warning> it : warningsList) {
      for (final ClangFeatures.Warning warning : it) {
        args.addAll(warning.getEnabledOnlyThis(false));
      }
    }
    return StringUtil.join(args, ",");
  }

  @NotNull
  private static String makeWarningsAsErrors(List<ClangFeatures.Warning>... warningsList) {
    final List<String> args = new ArrayList<>();
    for (final List<ClangFeatures.Warning> it : warningsList) {
      for (final ClangFeatures.Warning warning : it) {
        args.addAll(warning.getEnabledOnlyThis(true));
      }
    }
    return StringUtil.join(args, ",");
  }

  /**
   * isClangdOn is read before the write so that a flip can be detected. Example: clangd enabled
   * and only showErrors true, then setClangdShowErrors(false) publishes
   * onClangdShowErrorsChanged(false) followed by onClangdOnChanged(false). An equal value does
   * nothing at all.
   */
  private <Type> void setProperty(@NotNull Consumer<Type> propertySetter,
                                  @NotNull BiConsumer<ClangdSettingsListener, Type> propertyListener,
                                  Type oldValue, Type newValue) {
    if (!Objects.equals(newValue, oldValue)) {
      // Must be read before propertySetter runs, because afterwards the old on/off state can no
      // longer be derived.
      boolean oldClangdOn = isClangdOn();
      propertySetter.accept(newValue);
      // The property event goes out before the overall on/off event, so listeners see the specific
      // change first.
      propertyListener.accept(getPublisher(), newValue);
      boolean newClangOn = isClangdOn();
      if (oldClangdOn != newClangOn) {
        getPublisher().onClangdOnChanged(newClangOn);
      }
    }
  }
}
