/*
 * Adds a remote-path browse action to a text field with a browse button. On each click,
 * credentials are fetched asynchronously and the connection is checked. If the check passes, a
 * server browser dialog opens on the UI thread, built on a fresh CredentialsDeployable. A path
 * confirmed in the dialog is written back into the field and, optionally, handed to a consumer.
 */
package com.jetbrains.cidr.system.remote.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.remote.RemoteCredentials;
import com.intellij.util.AsyncProducer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.system.RemoteUtil;
import com.jetbrains.cidr.system.remote.CredentialsDeployable;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.ServerBrowserDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the target text component, its accessor and the credentials source, so one listener
 * instance serves every click on the button.
 */
public class RemoteBrowseActionListener implements ActionListener {
  @NotNull private final String myTitle;
  @NotNull private final JComponent myComponent;
  @NotNull private final TextComponentAccessor myAccessor;
  @NotNull private final AsyncProducer<RemoteCredentials> mySdkDataProducer;
  @Nullable private final Consumer<String> myPathConsumer;

  private RemoteBrowseActionListener(@NotNull JComponent component, @NotNull TextComponentAccessor accessor, @NotNull String title,
                                     @NotNull AsyncProducer<RemoteCredentials> sdkDataProducer, @Nullable Consumer<String> pathConsumer) {
    myComponent = component;
    myAccessor = accessor;
    myTitle = title;
    mySdkDataProducer = sdkDataProducer;
    myPathConsumer = pathConsumer;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Credentials are produced anew on every click, so changes made in the form since the last
    // click are picked up.
    mySdkDataProducer.produce((credentials) -> {
      // When the connection check fails, nothing else happens and no dialog is shown.
      if (RemoteUtil.checkConnection(credentials)) {
        // The producer's callback may arrive off the event thread, and Swing dialogs must be built
        // on it; invokeLaterIfNeeded runs the block at once if already there.
        UIUtil.invokeLaterIfNeeded(() -> {
          // foldersOnly is false, so files can be chosen as well as folders.
          final ServerBrowserDialog d = showBrowseRemoteDialog(myTitle, myComponent, myAccessor, false, createDeployable(credentials));
          if (d.isOK()) {
            WebServerConfig.RemotePath path = d.getPath();
            // A cancelled dialog or a null path leaves the field and the consumer untouched.
            if (path != null) {
              final String remotePath = path.path;
              // The field is updated before the consumer runs, so the consumer sees the new text
              // already in place.
              myAccessor.setText(myComponent, remotePath);
              if (myPathConsumer != null) {
                myPathConsumer.accept(remotePath);
              }
            }
          }
        });
      }
    });
  }

  /**
   * Only public entry point: it wires a new listener onto the browse button while the path is
   * written into textComponent.
   */
  public static void addBrowseRemoteHostAction(@NotNull final String title,
                                        @NotNull final ComponentWithBrowseButton browsableComponent,
                                        @NotNull final JComponent textComponent,
                                        @NotNull final TextComponentAccessor accessor,
                                        @NotNull AsyncProducer<RemoteCredentials> producer,
                                        @Nullable Consumer<String> pathConsumer) {
    browsableComponent.addActionListener(new RemoteBrowseActionListener(textComponent, accessor, title, producer, pathConsumer));
  }

  private static ServerBrowserDialog showBrowseRemoteDialog(@NotNull String title,
                                                            @NotNull JComponent component,
                                                            @NotNull TextComponentAccessor accessor,
                                                            boolean foldersOnly,
                                                            @NotNull Deployable deployable) {
    // The field's current text becomes the dialog's starting location.
    WebServerConfig.RemotePath initialPath = new WebServerConfig.RemotePath(accessor.getText(component));
    // The project is looked up from the component's data context; when none is found, the dialog
    // is parented to the component instead.
    Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(component));
    ServerBrowserDialog d;
    if (project != null) {
      d = new ServerBrowserDialog(project, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, initialPath);
    } else {
      d = new ServerBrowserDialog(component, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, initialPath);
    }
    d.show();
    // The dialog is returned so the caller can read isOK and the chosen path.
    return d;
  }

  /**
   * A new deployable is built per click under a fixed display name, with no id or project-level
   * flag set.
   */
  private static CredentialsDeployable createDeployable(@NotNull RemoteCredentials cre) {
    final CredentialsDeployable config = new CredentialsDeployable(cre);
    config.setName("Remote host");
    return config;
  }
}
