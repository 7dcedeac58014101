/*
 * Builds the Docker part of a toolchain settings panel, where the user picks a Docker server, an
 * image from that server and container run options. Servers count as usable only when their
 * configuration has a local connection or uses the WSL configurator, and an error line appears
 * when an unusable one is selected. Selecting a server updates the status line, starts a
 * background image listing for that server and runs the optional state-change callback. reset
 * fills the widgets from a settings handler, getSelectedSettings builds a handler back from them,
 * and isModified compares the two by equality.
 */
package com.jetbrains.cidr.cpp.toolchains.docker;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.connection.DockerConnectionConfigurator;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.remote.DockerCliPresentationUtil;
import com.intellij.docker.remote.DockerCliTextField;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerInterpreterContainerSettingsEditorDialog;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.ui.components.DockerComboWithAutoDetect;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.StatusPanel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsUIUtils;
import com.jetbrains.cidr.cpp.toolchains.ui.MiscKt;
import com.jetbrains.cidr.cpp.toolchains.ui.ToolchainPanel;
import com.jetbrains.cidr.cpp.ui.UIUtilKt;
import com.jetbrains.cidr.toolchains.OSType;
import com.jetbrains.cidr.toolchains.SettingsHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DockerCredentialsComponent implements DockerSettingsConfigurable {

  private final ToolchainPanel myMainPanel;
  private final DockerComboWithAutoDetect myDockerServerCombo;
  /**
   * Error line that is visible only while the selected server fails the support check.
   */
  private final SimpleColoredComponent myStatusField = MiscKt.createStatusField();
  private final JComboBox<String> myDockerImageCombo = new ComboBox<String>();
  /**
   * Run after each server or image selection change; when null, nobody is notified.
   */
  @Nullable private Runnable myStateChangeListener;
  /**
   * One mutable object shared by the editor dialog, resetInternal (which copies into it) and
   * getSelectedSettings (which hands out this same instance).
   */
  private final DockerContainerSettings myContainerSettings;
  /**
   * Read-only field that shows the container options as command-line text; its action opens the
   * editor dialog.
   */
  private final DockerCliTextField myCliField = new DockerCliTextField() {
    protected @NotNull Icon getDefaultIcon() {
      return AllIcons.General.Gear;
    }

    protected @NotNull Icon getHoveredIcon() {
      return AllIcons.General.GearHover;
    }
  };

  DockerCredentialsComponent(@NotNull ToolchainPanel mainPanel, @NotNull GridBag bag) {
    myMainPanel = mainPanel;
    // On Windows each row gets a 12-pixel top inset; on other platforms -1 is passed to GridBag
    // instead.
    int insets = OSType.getCurrent() == OSType.WIN ? 12 : -1;
    final JLabel serverLabel = new JLabel(DockerBundle.message("DockerCredentialsEditor.server.text"));
    mainPanel.add(serverLabel, bag.nextLine().next().insetTop(insets));

    // The combo is given the same support predicate that getSupportedServers uses for the initial
    // pick.
    myDockerServerCombo = new DockerComboWithAutoDetect(server -> isDockerServerSupported(server));
    Disposer.register(mainPanel, myDockerServerCombo);
    myDockerServerCombo.getButton().setIcon(AllIcons.General.GearPlain);
    mainPanel.add(myDockerServerCombo, bag.next().coverLine().insetTop(insets));

    // Hidden at first so that no error shows before a server is chosen.
    hideStatusPanel();
    mainPanel.add(myStatusField, bag.nextLine().next().next().insets(0, -1, -1, -1));

    final JLabel imageLabel = new JLabel(DockerBundle.message("DockerTargetConfigurable.image.row.label"));
    mainPanel.add(imageLabel, bag.nextLine().next().insetTop(insets));
    mainPanel.add(myDockerImageCombo, bag.next().coverLine().insetTop(insets));

    // The combo's own change events and the inner combo box's item events run the same three
    // steps: the status line, then the image refresh, then the callback.
    myDockerServerCombo.addChangeListener(e -> {
      updateStatusPanel(myDockerServerCombo.getSelectedItem());
      updateDockerImagesCombo(myDockerServerCombo.getSelectedServer());
      notifyStateChanged();
    });
    myDockerServerCombo.getComboBox().addItemListener(e -> {
      updateStatusPanel(myDockerServerCombo.getSelectedItem());
      updateDockerImagesCombo(myDockerServerCombo.getSelectedServer());
      notifyStateChanged();
    });
    myDockerImageCombo.addItemListener(e -> notifyStateChanged());

    // Preselects the first supported Docker server; if there is none, the combo keeps whatever it
    // started with.
    final RemoteServer<DockerCloudConfiguration> initItem =
      ContainerUtil.getFirstItem(getSupportedServers(RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())));
    if (initItem != null) {
      myDockerServerCombo.selectServerInCombo(initItem.getName());
    }

    Application application = ApplicationManager.getApplication();
    // Guarded because no application may exist, and then the activation refresh is not set up.
    if (application != null) {
      // Tying the connection to mainPanel ends the subscription when the panel is disposed.
      MessageBusConnection connection = application.getMessageBus().connect(mainPanel);
      connection.subscribe(ApplicationActivationListener.TOPIC, new ApplicationActivationListener() {
        @Override
        public void applicationActivated(@NotNull IdeFrame ideFrame) {
          // Relists images each time the IDE is activated, so images added outside the IDE
          // meanwhile show up.
          updateDockerImagesCombo(myDockerServerCombo.getSelectedServer());
        }
      });
    }

    myCliField.setEditable(false);
    myContainerSettings = DockerContainerSettings.defaultSettings(2);
    final JLabel containerSettingsLabel = new JLabel(DockerBundle.message("DockerContainer.settings"));
    mainPanel.add(containerSettingsLabel, bag.nextLine().next().insetTop(insets));
    mainPanel.add(myCliField, bag.next().coverLine().insetTop(insets));
    // Shows the default options before any reset supplies real ones.
    setCliOptionsText();
    myCliField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showContainerSettingsEditor();
      }
    });

    // Hiding only affects the label and field; myContainerSettings is still part of every handler
    // getSelectedSettings returns.
    boolean enabled = CidrDockerUtil.isContainerOptionsEnabled();
    containerSettingsLabel.setVisible(enabled);
    myCliField.setVisible(enabled);
  }

  /**
   * The dialog receives myContainerSettings itself, so after OK the text is simply rebuilt from
   * that object; on cancel the field is left as it was.
   */
  private void showContainerSettingsEditor() {
    RemoteServer<DockerCloudConfiguration> selectedServer = this.myDockerServerCombo.getSelectedServer();
    DockerInterpreterContainerSettingsEditorDialog dialog =
      new DockerInterpreterContainerSettingsEditorDialog(selectedServer, this.myContainerSettings);
    if (dialog.showAndGet()) {
      this.setCliOptionsText();
    }
  }

  /**
   * The joined text uses single spaces, and the unjoined option list is also stored on the field.
   */
  private void setCliOptionsText() {
    List<String> options = DockerCliPresentationUtil.toCliPresentationOptions(this.myContainerSettings);
    this.myCliField.setText(StringUtil.join(options, " "));
    this.myCliField.setSplittedText(options);
  }

  @Override
  public void reset(@Nullable SettingsHandler settings) {
    // With null settings the current selection stays; only when no server is selected is
    // selectServerInCombo called with null.
    if (settings != null) {
      resetInternal(DockerHelperImpl.check(settings));
    }
    else if (myDockerServerCombo.getSelectedServer() == null) {
      myDockerServerCombo.selectServerInCombo(null);
    }
  }

  private void resetInternal(@NotNull DockerHelperImpl.CidrDockerSettingsHandler handler) {
    DockerCredentialsHolder credentialsHolder = handler.getDockerCredentials();
    // The credentials' account name holds the server name, matching what getSelectedSettings
    // stores.
    myDockerServerCombo.selectServerInCombo(credentialsHolder.getAccountName());
    // nullize turns an empty image name into null, so nothing is preselected and only a plain
    // listing runs.
    updateDockerImagesCombo(myDockerServerCombo.getSelectedServer(), StringUtil.nullize(credentialsHolder.getImageName()));
    DockerContainerSettings containerSettings = handler.getContainerSettings();
    // Null container settings leave the current options untouched.
    if (containerSettings != null) {
      containerSettings.copyTo(this.myContainerSettings);
    }
    this.setCliOptionsText();
  }

  @Override
  public boolean isModified(@NotNull SettingsHandler settings) {
    // Relies on the handler's equals, so a new handler built from unchanged widgets counts as
    // unmodified only if equals compares by content.
    return !Objects.equals(getSelectedSettings(), settings);
  }

  @Override
  public @NotNull SettingsHandler getSelectedSettings() {
    final DockerComboWithAutoDetect.DockerServerItem selectedItem = myDockerServerCombo.getSelectedItem();
    final String accountName = selectedItem == null ? null : selectedItem.getServerName();
    // No selected image becomes an empty string, not null.
    final String imageName = StringUtil.notNullize((String)myDockerImageCombo.getSelectedItem());

    DockerCredentialsHolder credentialsHolder = new DockerCredentialsHolder(accountName, imageName, null, null);
    // The live settings object is passed in, so a later dialog edit also changes a handler
    // returned earlier.
    return new DockerHelperImpl.CidrDockerSettingsHandler(credentialsHolder, this.myContainerSettings);
  }

  @Override
  public @Nullable Runnable getStateChangeListener() {
    return myStateChangeListener;
  }

  @Override
  public void setStateChangeListener(@Nullable Runnable runnable) {
    myStateChangeListener = runnable;
  }

  private void notifyStateChanged() {
    // Reads the field once, so the null check and the call use the same listener.
    Runnable listener = myStateChangeListener;
    if (listener != null) {
      listener.run();
    }
  }

  private void updateDockerImagesCombo(@Nullable RemoteServer<DockerCloudConfiguration> server) {
    updateDockerImagesCombo(server, null);
  }

  private void updateDockerImagesCombo(@Nullable RemoteServer<DockerCloudConfiguration> server,
                                       final @Nullable @NlsSafe String imageToBeSelected) {
    // A null server does nothing at all, and markInitialized is not reached either.
    if (server == null) return;

    // A requested image is selected right away; an empty model first gets a one-item model, so the
    // name shows before the listing finishes.
    if (imageToBeSelected != null) {
      ComboBoxModel<String> model = myDockerImageCombo.getModel();
      if (model == null || model.getSize() == 0) {
        myDockerImageCombo.setModel(new CollectionComboBoxModel<String>(Collections.singletonList(imageToBeSelected)));
      }
      myDockerImageCombo.setSelectedItem(imageToBeSelected);
    }

    final StatusPanel.Action listImagesAction = new StatusPanel().progress(DockerBundle.message("DockerCredentialsEditor.listing.docker.images"));
    // Querying Docker runs on a pooled thread, and all combo changes go back through
    // invokeLaterIfNeeded.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        @SuppressWarnings("deprecation")
        final List<String[]> images =
          DockerUtil.getNotTemplateImages((DockerCloudConfiguration)server.getConfiguration());
        final List<String> collectedImages = new ArrayList<String>();
        // Each image adds every one of its repo tags, so an image tagged "app:1" and "app:latest"
        // gives two entries.
        for (@NlsSafe String[] repoTags : images) {
          collectedImages.addAll(Arrays.asList(repoTags));
        }
        listImagesAction.done();
        CidrDockerUtil.LOG.debug("Docker images collected: " + collectedImages);

        UIUtil.invokeLaterIfNeeded(() -> {
          CidrDockerUtil.LOG.debug("Populating Docker images combo box: " + collectedImages);
          // The name is read before the model is replaced: the requested image if there is one,
          // otherwise the current selection, and it is then reselected in the new model.
          final @NlsSafe String imageName =
              imageToBeSelected != null ? imageToBeSelected : (String)myDockerImageCombo.getSelectedItem();
          myDockerImageCombo.setModel(new CollectionComboBoxModel<String>(collectedImages));
          if (imageName != null) {
            myDockerImageCombo.setSelectedItem(imageName);
          }
        });
      }
      catch (ServerRuntimeException e) {
        // A failed listing is reported through the progress action and the combo keeps its current
        // model.
        listImagesAction.failed(e.getMessage());
      }
      finally {
        // Runs whether the listing succeeded or threw ServerRuntimeException, so the panel gets
        // marked initialized in both cases.
        UIUtil.invokeLaterIfNeeded(() -> {
          myMainPanel.markInitialized();
        });
      }
    });
  }

  private void updateStatusPanel(@Nullable DockerComboWithAutoDetect.DockerServerItem selectedItem) {
    String selectedServerName = selectedItem == null ? null : selectedItem.getServerName();
    // A null name counts as unsupported, so clearing the selection shows the error.
    if (!isDockerServerSupported(selectedServerName)) {
      showServerIsNotSupportedMessage();
    }
    else {
      hideStatusPanel();
    }
  }

  private void showServerIsNotSupportedMessage() {
    // Clearing first keeps repeated calls from appending the message twice.
    myStatusField.clear();
    myStatusField.setVisible(true);
    myStatusField.setIcon(UIUtilKt.getERROR_ICON());
    myStatusField.append(CidrDockerBundle.message("docker.message.server.not.supported"),
                         CPPToolchainsUIUtils.getERROR_TEXT_ATTRIBUTES());
  }

  private void hideStatusPanel() {
    myStatusField.setVisible(false);
  }

  private static @NotNull List<RemoteServer<DockerCloudConfiguration>> getSupportedServers(@NotNull List<RemoteServer<DockerCloudConfiguration>> servers) {
    List<RemoteServer<DockerCloudConfiguration>> list =
      ContainerUtil.filter(servers, DockerCredentialsComponent::isDockerServerSupported);
    return list;
  }

  /**
   * Looks the server up by name among Docker cloud servers; an unknown name is unsupported.
   */
  private static boolean isDockerServerSupported(@Nullable String serverName) {
    if (serverName == null) {
      return false;
    }
    RemoteServersManager man = RemoteServersManager.getInstance();
    @SuppressWarnings("deprecation")
    RemoteServer<DockerCloudConfiguration> server = man.findByName(serverName, DockerCloudType.getInstance());
    return server != null && isDockerServerSupported(server);
  }

  /**
   * Any non-Docker configuration is unsupported; a Docker one needs a local connection config or a
   * configurator id that DockerConnectionConfigurator.isWsl accepts.
   */
  private static boolean isDockerServerSupported(@NotNull RemoteServer<?> server) {
    ServerConfiguration config = server.getConfiguration();
    if (config instanceof DockerCloudConfiguration) {
      DockerCloudConfiguration dockerConfig = (DockerCloudConfiguration)config;
      String id = dockerConfig.getCustomConfiguratorId();
      return dockerConfig.hasLocalConnectionConfig() || DockerConnectionConfigurator.isWsl(id);
    }
    return false;
  }
}
