/*
 * Holds the application-level native debugger options as plain fields. They are saved to
 * cidr.debugger.xml through getState, which hands the platform this very object, and restored by
 * loadState, which copies each field over from a loaded instance. createConfigurables gives each
 * of three debugger settings categories one page built over this same instance. Only the two
 * natvis setters notify listeners; every other setter just stores its value. Several getters are
 * aliases that read the same field under a second name.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.Configurable;
import com.intellij.util.EventDispatcher;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.xdebugger.settings.DebuggerSettingsCategory;
import com.intellij.xdebugger.settings.XDebuggerSettings;
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel;
import com.jetbrains.cidr.execution.debugger.settings.ChildProcessDebuggingConfigurable;
import com.jetbrains.cidr.execution.debugger.settings.ChildProcessDebuggingSettings;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;

/**
 * The application-wide debugger settings; the object is its own saved state. It gives the debugger's settings pages.
 */
@State(name = "CidrDebuggerSettings", storages = @Storage("cidr.debugger.xml"))
public class CidrDebuggerSettings extends XDebuggerSettings<CidrDebuggerSettings> {
  /**
   * Nested settings objects: the getters return the live instance, so code that edits it changes
   * these settings directly, while the setters and loadState swap in a whole object by reference.
   */
  private @NotNull ChildProcessDebuggingSettings myChildProcessDebuggingSettings = new ChildProcessDebuggingSettings();
  private @NotNull NtSymbolSettings myNtSymbolSettings = new NtSymbolSettings();
  private boolean myBoostVariablesFormatting = true;
  private boolean myCocoaRenderersEnabled = true;
  private boolean myCoreDataRenderersEnabled = true;
  private boolean myNatvisRenderersEnabled = true;
  /**
   * These defaults hold for a fresh instance until loadState copies saved values in; hex display,
   * for example, starts off.
   */
  private @NotNull LLDBNatvisDiagnosticsLevel myNatvisDiagnosticsLevel = LLDBNatvisDiagnosticsLevel.ERRORS_ONLY;
  private boolean myShowHexNumber = false;
  private boolean myShowDecimalForHexidecimal = false;
  private boolean myValuesFilterEnabled = true;
  private boolean myCxxNameDecorationEnabled = true;
  /**
   * loadState leaves this untouched, so listeners added before saved state is loaded stay
   * registered, and the load itself notifies nobody.
   */
  private final EventDispatcher<SettingListener> myNatvisSettingsDispatcher = EventDispatcher.create(SettingListener.class);

  /** Told when a natvis setting (renderers on or off, diagnostics level) changes. */
  public interface SettingListener extends EventListener {
    void settingChanged();
  }

  /**
   * The id given to the base class identifies these settings among the platform's debugger
   * settings.
   */
  public CidrDebuggerSettings() {
    super("cidr");
  }

  /**
   * Looked up by class through the base class, so callers get the same registered object and see
   * each other's changes.
   */
  public static @NotNull CidrDebuggerSettings getInstance() {
    return getInstance(CidrDebuggerSettings.class);
  }

  @Override
  public @NotNull Collection<? extends Configurable> createConfigurables(@NotNull DebuggerSettingsCategory category) {
    // Each of the three handled categories yields exactly one page that edits this instance, e.g.
    // ROOT gives the symbol servers page; any other category gives an empty list.
    if (category == DebuggerSettingsCategory.GENERAL) {
      return Collections.singletonList(new ChildProcessDebuggingConfigurable(this));
    }
    if (category == DebuggerSettingsCategory.DATA_VIEWS) {
      return Collections.singletonList(new CidrDebuggerSettingsConfigurable(this));
    }
    if (category == DebuggerSettingsCategory.ROOT) {
      return Collections.singletonList(new CidrDebuggerSettingsSymbolServersConfigurable(this));
    }
    return Collections.emptyList();
  }

  /**
   * Saved as a nested element under this tag; the nt symbol settings below are saved the same way.
   */
  @Tag("child-process-debugging-settings")
  public @NotNull ChildProcessDebuggingSettings getChildProcessDebuggingSettings() {
    return myChildProcessDebuggingSettings;
  }

  public void setChildProcessDebuggingSettings(@NotNull ChildProcessDebuggingSettings settings) {
    myChildProcessDebuggingSettings = settings;
  }

  @Tag("nt-symbol-settings")
  public @NotNull NtSymbolSettings getNtSymbolSettings() {
    return myNtSymbolSettings;
  }

  public void setNtSymbolSettings(@NotNull NtSymbolSettings settings) {
    myNtSymbolSettings = settings;
  }

  /** Whether values are shown through the value renderers (pretty printers). */
  public boolean isBoostVariablesFormatting() {
    return myBoostVariablesFormatting;
  }

  public void setBoostVariablesFormatting(boolean value) {
    myBoostVariablesFormatting = value;
  }

  public boolean isCocoaRenderersEnabled() {
    return myCocoaRenderersEnabled;
  }

  public void setCocoaRenderersEnabled(boolean value) {
    myCocoaRenderersEnabled = value;
  }

  public boolean isCoreDataRenderersEnabled() {
    return myCoreDataRenderersEnabled;
  }

  public void setCoreDataRenderersEnabled(boolean value) {
    myCoreDataRenderersEnabled = value;
  }

  public boolean isNatvisRenderersEnabled() {
    return myNatvisRenderersEnabled;
  }

  public void setNatvisRenderersEnabled(boolean value) {
    myNatvisRenderersEnabled = value;
    // Fires after the field is set, so a listener that reads the getter sees the new value; it
    // fires even when the value did not change.
    myNatvisSettingsDispatcher.getMulticaster().settingChanged();
  }

  /** The natvis renderers setting as the LLDB natvis support reads it. */
  public boolean isLLDBNatvisRenderersEnabled() {
    return isNatvisRenderersEnabled();
  }

  /**
   * Delegates so that the natvis listeners are told here too.
   */
  public void setLLDBNatvisRenderersEnabled(boolean value) {
    setNatvisRenderersEnabled(value);
  }

  public void addNatvisSettingsListener(@NotNull SettingListener listener, @NotNull Disposable disposable) {
    // The listener is dropped when the disposable is disposed, so callers need no explicit
    // removal.
    myNatvisSettingsDispatcher.addListener(listener, disposable);
  }

  public @NotNull LLDBNatvisDiagnosticsLevel getNatvisDiagnosticsLevel() {
    return myNatvisDiagnosticsLevel;
  }

  public void setNatvisDiagnosticsLevel(@NotNull LLDBNatvisDiagnosticsLevel level) {
    myNatvisDiagnosticsLevel = level;
    myNatvisSettingsDispatcher.getMulticaster().settingChanged();
  }

  /** Whether numbers are shown in hexadecimal. */
  public boolean isShowHexNumber() {
    return myShowHexNumber;
  }

  /**
   * Unlike the natvis setters, this one and the remaining setters notify no listener, so readers
   * must query again.
   */
  public void setShowHexNumber(boolean value) {
    myShowHexNumber = value;
  }

  /** The hex setting as the LLDB renderers read it: numbers shown in hexadecimal. */
  public boolean isHexFormattingEnabled() {
    // Reads the same field as isShowHexNumber, so the two names can never disagree.
    return myShowHexNumber;
  }

  /** Whether the decimal value is shown beside the hexadecimal one, as the LLDB renderers read it. */
  public boolean isHexAsSecondaryFormattingEnabled() {
    return myShowDecimalForHexidecimal;
  }

  /** Whether the decimal value is shown next to the hexadecimal one. */
  public boolean getShowDecimalForHexidecimal() {
    return myShowDecimalForHexidecimal;
  }

  public void setShowDecimalForHexidecimal(boolean value) {
    myShowDecimalForHexidecimal = value;
  }

  /** Whether the debugger filters the values it lists for a frame (the LLDB driver's values filtering policy). */
  public boolean isValuesFilterEnabled() {
    return myValuesFilterEnabled;
  }

  public void setValuesFilterEnabled(boolean value) {
    myValuesFilterEnabled = value;
  }

  /** Whether C++ type names are shown with the standard library's sugar put back (std::string for std::basic_string<...>). */
  public boolean isCxxNameDecorationEnabled() {
    return myCxxNameDecorationEnabled;
  }

  public void setCxxNameDecorationEnabled(boolean value) {
    myCxxNameDecorationEnabled = value;
  }

  @Override
  public @NotNull CidrDebuggerSettings getState() {
    // Returning this hands the live object to the platform's serializer; no snapshot is taken, so
    // later setter calls show up in the next save.
    return this;
  }

  @Override
  public void loadState(@NotNull CidrDebuggerSettings state) {
    // Copies field by field instead of replacing the object, so every holder of this instance sees
    // the loaded values; the two nested settings objects are taken over by reference, not copied,
    // and no natvis listener is told even when natvis values change.
    myChildProcessDebuggingSettings = state.myChildProcessDebuggingSettings;
    myNtSymbolSettings = state.myNtSymbolSettings;
    myBoostVariablesFormatting = state.myBoostVariablesFormatting;
    myCocoaRenderersEnabled = state.myCocoaRenderersEnabled;
    myCoreDataRenderersEnabled = state.myCoreDataRenderersEnabled;
    myNatvisRenderersEnabled = state.myNatvisRenderersEnabled;
    myNatvisDiagnosticsLevel = state.myNatvisDiagnosticsLevel;
    myShowHexNumber = state.myShowHexNumber;
    myShowDecimalForHexidecimal = state.myShowDecimalForHexidecimal;
    myValuesFilterEnabled = state.myValuesFilterEnabled;
    myCxxNameDecorationEnabled = state.myCxxNameDecorationEnabled;
  }
}
