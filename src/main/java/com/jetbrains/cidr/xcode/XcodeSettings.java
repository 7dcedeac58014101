/*
 * Picks the Xcode installation the IDE works with and persists the choice, together with every
 * installation path found, as an application-level component stored in other.xml with roaming
 * disabled. chooseXcodeInstallation first applies the non-Mac and xcode.base shortcuts, then runs
 * discovery and, when AppCode is present, passes the results to updateState. updateState sorts the
 * installations, lets InstallationSelector choose one against the stored state, and replaces that
 * state. A notification produced by the selection is kept in a volatile field so
 * presentPendingXcodeNotification can show it later, and setSelectedXcodePath can expire it.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.PluginUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "XcodeSettings", storages = @Storage(value = "other.xml", roamingType = RoamingType.DISABLED))
public class XcodeSettings extends XcodeSettingsBase implements PersistentStateComponent<XcodeSettings.State> {
  /**
   * Orders installations newest first: the higher version string wins, and equal versions fall
   * back to the build string compared case-insensitively, also descending, so 14.2 sorts ahead of
   * 13.4 and build 14C18 ahead of 14B47.
   */
  public static final Comparator<XcodeInstallation> XCODE_COMPARATOR =
    (o1, o2) -> {
      final int i = StringUtil.compareVersionNumbers(o2.getVersionString(), o1.getVersionString());
      return i != 0 ? i : StringUtil.compare(o2.getBuildVersionString(), o1.getBuildVersionString(), true);
    };

  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroupManager.getInstance().getNotificationGroup("Xcode");

  /**
   * Volatile because the notification is written while an installation is chosen and read from
   * other threads that present or expire it.
   */
  private volatile @Nullable Notification myNotification;
  private volatile boolean myNotificationPresented;

  public XcodeSettings() {
    super(new State());
  }

  public static class State extends XcodeSettingsBase.State {
    public List<String> detectedXcodes;

    public State() {
      this(null, Collections.emptyList());
    }

    /**
     * The detected list is copied into a new ArrayList, so later changes to the caller's list do
     * not reach the persisted state, and the no-argument form starts with no selection and an
     * empty list.
     */
    public State(String selectedXcode, List<String> detectedXcodes) {
      super(selectedXcode);
      this.detectedXcodes = new ArrayList<>(detectedXcodes);
    }
  }


  public @NotNull XcodeInstallation chooseXcodeInstallation() {
    if (!SystemInfo.isMac) {
      // Off macOS there is no Xcode, so an installation rooted at the path "nul" is returned and
      // discovery is skipped.
      return new XcodeInstallation(new File("nul"));
    }

    String specifiedPath = System.getProperty("xcode.base");
    if (specifiedPath != null) {
      // The xcode.base property always overwrites the stored selection, but the path is returned
      // directly only in unit-test mode or when xcode.base.force is "true". Otherwise discovery
      // still runs and treats the property as the current choice.
      getState().selectedXcode = specifiedPath;
      if (ApplicationManager.getApplication().isUnitTestMode() || Boolean.parseBoolean(System.getProperty("xcode.base.force"))) {
        return new XcodeInstallation(new File(specifiedPath));
      }
    }

    final ProgressManager progressManager = ProgressManager.getInstance();
    // Discovery runs in a non-cancelable section, so a cancelled progress indicator cannot
    // interrupt it partway through.
    List<XcodeInstallation> installations = progressManager.computeInNonCancelableSection(() -> XcodeDiscoverer.getInstance().discoverXcodeInstallations());
    if (!PluginUtils.hasAppCode()) {
      // Without AppCode no selection or state update happens, and the first discovered
      // installation is used as returned by the discoverer, unsorted.
      return installations.get(0);
    }

    Result result = updateState(installations);
    Notification notification = result.getNotification();
    if (notification != null) {
      myNotification = notification;
      // On the Fleet backend the notification is only stored, and presenting it is left to a later
      // call of presentPendingXcodeNotification.
      if (!PlatformUtils.isFleetBackend()) {
        presentPendingXcodeNotification();
      }
    }
    return result.getSelectedInstallation();
  }

  public @NotNull Result updateState(@NotNull List<XcodeInstallation> discoveredInstallations) {
    List<XcodeInstallation> installations = new ArrayList<>(discoveredInstallations);
    // Sorting a copy leaves the caller's list unchanged and gives the selector and the persisted
    // path list the same newest-first order.
    installations.sort(XCODE_COMPARATOR);

    final State currentState = getState();
    final XcodeInstallation currentInstallation = currentState.selectedXcode != null ? createXcode(new File(currentState.selectedXcode)) : null;
    final List<String> currentlyKnownXcodes = currentState.detectedXcodes;

    InstallationSelector selector = new InstallationSelector(installations, currentInstallation, currentlyKnownXcodes);
    var result = selector.selectInstallationAndShowCorrespondingNotification();

    final XcodeInstallation selectedInstallation = result.getSelectedInstallation();
    final List<String> currentlyFoundFiles = ContainerUtil.map(installations, XcodeInstallation::getBasePath);
    // The whole state is replaced: the selected base path plus every path found in this run, so
    // paths from earlier runs that were not found again are dropped.
    loadState(new State(selectedInstallation.getBasePath(), currentlyFoundFiles));

    return result;
  }

  @Override
  public @NotNull State getState() {
    // The cast holds because the constructor and loadState only ever store this class's State.
    return (State)state;
  }

  @Override
  public void loadState(@NotNull State state) {
    this.state = state;
  }

  @Override
  public void setSelectedXcodePath(@NotNull String path) {
    Notification notification = myNotification;
    // On the Fleet backend the pending notification is neither expired nor cleared, so it can
    // still be presented after a manual selection.
    if (!PlatformUtils.isFleetBackend()) {
      if (notification != null) {
        notification.expire();
      }
      myNotification = null;
    }
    super.setSelectedXcodePath(path);
  }

  @ApiStatus.Internal
  public synchronized void presentPendingXcodeNotification() {
    final Notification notification = myNotification;
    // The presented flag is never reset in this class, so at most one notification is shown for
    // each settings instance. Synchronization keeps two concurrent callers from both passing this
    // check.
    if (notification == null || myNotificationPresented) {
      return;
    }

    myNotificationPresented = true;
    // The notification is shown later on the UI thread, with no project, so it appears
    // application-wide.
    ApplicationManager.getApplication().invokeLater(() -> notification.notify(null));
  }

  public @NotNull List<String> getDetectedXcodePaths() {
    return getState().detectedXcodes;
  }

}
