/*
 * Settings page for choosing the Ruby SDK that CocoaPods uses. createComponent builds the panel.
 * isModified, apply and reset compare or copy the panel's selection against the application-wide
 * CocoaPodsSettings, and disposeUIResources tears the panel down. Each of these does nothing, or
 * reports no change, while the panel is null, which is the case before createComponent and after
 * disposal.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public final class CocoaPodsConfigurable implements Configurable {

  /**
   * Null until createComponent runs, and null again after disposeUIResources.
   */
  private CocoaPodsSettingsPanel myPanel;

  @Nls
  @Override
  public String getDisplayName() {
    return "CocoaPods";
  }

  @Override
  public @Nullable String getHelpTopic() {
    return "CocoaPodsSettings";
  }

  @Override
  public @Nullable JComponent createComponent() {
    myPanel = new CocoaPodsSettingsPanel();
    return myPanel.getRoot();
  }

  @Override
  public boolean isModified() {
    if (myPanel == null) return false;
    // Comparing.equal treats two nulls as equal, so having no SDK in both the panel and the
    // settings counts as unchanged.
    return !Comparing.equal(myPanel.getSelectedSdk(), CocoaPodsSettings.getInstance().getGemSdk());
  }

  @Override
  public void apply() {
    if (myPanel != null) {
      // setGemSdk notifies listeners only when this is a different SDK instance.
      CocoaPodsSettings.getInstance().setGemSdk(myPanel.getSelectedSdk());
    }
  }

  @Override
  public void reset() {
    if (myPanel != null) {
      myPanel.selectSdk(CocoaPodsSettings.getInstance().getGemSdk());
    }
  }

  @Override
  public void disposeUIResources() {
    if (myPanel != null) {
      Disposer.dispose(myPanel);
      myPanel = null;
    }
  }
}
