/*
 * Settings page for C/C++ toolchains, which creates one CPPToolchainsPanel on demand and passes
 * isModified, apply and reset to it, against the CPPToolchains application instance. TOPIC carries
 * Listener events about toolchain edits so other UI, such as the toolchain combo box, can follow
 * them. The page also records in PropertiesComponent that the settings have been opened, and keeps
 * a preselected toolchain index that is handed to the panel when the panel is created.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.util.messages.Topic;
import com.jetbrains.cidr.cpp.ToolchainsBundle;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CPPToolchainsConfigurable implements SearchableConfigurable, Configurable.NoScroll, Disposable {

  public static final Topic<Listener> TOPIC = Topic.create("Toolchain editor topic", Listener.class);

  public interface Listener {
    void toolchainsChanged(@NotNull List<CPPToolchains.Toolchain> toolchains, @NotNull List<Pair<String, String>> renames);

    void toolchainRenamed(int index, @NotNull String name);

    void toolchainsApplied() throws ConfigurationException;
  }

  /**
   * Application-wide property key, set once this page's component has been created.
   */
  private static final String HAD_INITIAL_CONFIG = "clion.initialConfigPerformed";

  @NonNls public static final String ID = "CPPToolchains";

  private CPPToolchainsPanel myPanel;
  /**
   * Passed to the panel only when it is created; changing it later does not affect an existing
   * panel.
   */
  private int myPreselectedToolchain;

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Override
  @Nls
  public String getDisplayName() {
    return getName();
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return "reference.settings.cl.toolchains";
  }

  public static @NlsContexts.ConfigurableName String getName() {
    return ToolchainsBundle.message("cpp.toolchains");
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // The panel is built once and reused until disposeUIResources clears it.
    if (myPanel == null) {
      myPanel = new CPPToolchainsPanel(this, myPreselectedToolchain);
      myPanel.autoRecheckWithApplication();

      // simplified check, if a concrete IDE configure dialog was opened, then it should mark that user go through initial configuration
      markHadInitialConfiguration();
    }

    return myPanel;
  }

  public static void markHadInitialConfiguration() {
    PropertiesComponent.getInstance().setValue(HAD_INITIAL_CONFIG, true);
  }

  public static boolean hadInitialConfiguration() {
    return PropertiesComponent.getInstance().getBoolean(HAD_INITIAL_CONFIG);
  }

  @Nullable
  public CPPToolchainsPanel getPanelIfInitialized() {
    return myPanel;
  }

  @Override
  public boolean isModified() {
    // Requires createComponent to have run first, as myPanel is used without a null check; apply
    // below has the same requirement.
    return myPanel.isModified(CPPToolchains.getInstance());
  }

  @Override
  public void apply() throws ConfigurationException {
    myPanel.apply(CPPToolchains.getInstance(), false);
  }

  @Override
  public void reset() {
    if (myPanel != null) {
      myPanel.reset(CPPToolchains.getInstance());
    }
  }

  @Override
  public void disposeUIResources() {
    // Disposer.dispose also releases anything registered under this configurable as parent;
    // nulling myPanel makes the next createComponent build a fresh panel.
    Disposer.dispose(this);
    myPanel = null;
  }

  @Override
  public void dispose() {
  }

  public int getPreselectedToolchain() {
    return myPreselectedToolchain;
  }

  public void setPreselectedToolchain(int preselectedToolchain) {
    myPreselectedToolchain = preselectedToolchain;
  }

  public void setSelectedToolchain(@Nullable String toolchainName) {
    // Has no effect before the panel exists; use setPreselectedToolchain in that case.
    if (myPanel != null) {
      myPanel.selectToolchain(toolchainName);
    }
  }
}
