/*
 * Settings form for a remote gdbserver run configuration. It adds an SSH connection picker, a
 * connection status line and an upload path to the base gdbserver form. Picking an SSH config
 * replaces the held host data, reruns the connection check and rewrites the host in the remote
 * connection field while keeping its port. Edits to the upload path or the remote field, and
 * executable names published on the project message bus, recompute a placeholder of the form
 * ":port uploadFile" for the gdbserver arguments. applyTo stores that placeholder as the default
 * arguments, and reset restores the host and the upload folder.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.remote;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.ui.unified.SshConfigComboBox;
import com.intellij.ssh.ui.unified.SshConfigConfigurable;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.cpp.CLionExecutionBundle;
import com.jetbrains.cidr.cpp.execution.gdbserver.DownloadType;
import com.jetbrains.cidr.cpp.execution.gdbserver.GdbParametersPanel;
import com.jetbrains.cidr.cpp.execution.gdbserver.RadioButtonPanel;
import com.jetbrains.cidr.execution.CidrRunConfigurationExecutableEditor;
import com.jetbrains.cidr.system.HostData;
import com.jetbrains.cidr.system.RemoteDeploymentHelper;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteGdbParametersPanel extends GdbParametersPanel implements Disposable {
  private SshConfigComboBox myConnectionComboBox;
  private LabeledComponent<SshConfigComboBox> myConnectionComponent;
  private LabeledComponent<JBLabel> myConnectionStatusComponent;
  private TextFieldWithBrowseButton myUploadPathField;
  private LabeledComponent<TextFieldWithBrowseButton> myUploadPathFieldComponent;
  /**
   * Assigned in initComponents and run by setHostData, so host data can only be set once
   * initComponents has run.
   */
  private Runnable connectionChecker;
  private @Nullable HostData myHostData;

  private static final @NonNls String DEFAULT_PORT = "1234";
  private static final @NonNls String DEFAULT_UPLOAD_DIR = "/tmp/CLion/debug/";
  private static final @NonNls String DEFAULT_EXECUTABLE = "executable";

  public RemoteGdbParametersPanel(@NotNull Project project) {
    super();

    MessageBus bus = project.getMessageBus();
    // The connection is tied to this panel as its parent Disposable, so the subscription ends when
    // the panel is disposed.
    MessageBusConnection connect = bus.connect(this);
    // Each executable name published by the run configuration editor becomes the file name
    // appended to the upload folder.
    connect.subscribe(CidrRunConfigurationExecutableEditor.ExecutableListener.TOPIC, execName -> updateUploadPath(execName));
  }

  @Override
  protected void initComponents() {
    myConnectionComboBox = new SshConfigComboBox(null, this, SshConfigConfigurable.Visibility.App);
    myConnectionComboBox.reload();
    myConnectionComboBox.getButton().setIcon(AllIcons.General.GearPlain);
    myConnectionComponent = LabeledComponent.create(myConnectionComboBox, CLionExecutionBundle.message("remote.credentials"), BorderLayout.WEST);

    JBLabel connectionStatus = new JBLabel(" ", UIUtil.ComponentStyle.SMALL);
    myConnectionStatusComponent = LabeledComponent.create(connectionStatus, "", BorderLayout.WEST);
    // The supplier reads myHostData each time the check runs, not when it is created, and gives
    // null when the host has no SSH config.
    connectionChecker = UIUtilKt.addConnectionChecker(this, () -> {
      SshConfig sshConfig = HostData.getSshConfig(myHostData);
      return sshConfig == null ? null : sshConfig.copyToCredentials();
    }, connectionStatus);

    myConnectionComboBox.setDataListener(() -> {
      SshConfig config = myConnectionComboBox.getSelectedSshConfig();
      updateCredentials(config);
    });

    myUploadPathField = new TextFieldWithBrowseButton();
    myUploadPathField.setText(DEFAULT_UPLOAD_DIR);
    addBrowseRemoteHostAction(CLionExecutionBundle.message("remote.gdbserver.select.upload.folder"), myUploadPathField);
    myUploadPathFieldComponent = LabeledComponent.create(myUploadPathField, CLionExecutionBundle.message("remote.gdbserver.upload.path"), BorderLayout.WEST);

    super.initComponents();

    // The base components used from here on exist only after super.initComponents.
    myDownloadComponent.setText(CLionExecutionBundle.message("remote.gdbserver.upload.executable"));

    RadioButtonPanel<DownloadType> downloadButtons = (RadioButtonPanel<DownloadType>)myDownloadComponent.getComponent();
    // The upload folder can be edited only while the download type is other than NONE.
    downloadButtons.addChangeListener(e -> myUploadPathField.setEnabled(downloadButtons.getSelectedValue() != DownloadType.NONE));

    myGdbServerFileField.dispose();
    // The hint matches the path the launcher falls back to when the gdbserver path is empty.
    UIUtilKt.setEmptyText(myGdbServerFileField.getTextField(), "/usr/bin/gdbserver");
    addBrowseRemoteHostAction(CLionExecutionBundle.message("gdbserver.select.executable"), myGdbServerFileField);

    // One listener serves both documents, so an edit to either the upload path or the remote
    // address refreshes the argument placeholder.
    DocumentAdapter documentListener = new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        updateGdbServerArgs();
      }
    };
    myUploadPathField.getTextField().getDocument().addDocumentListener(documentListener);
    myGdbRemoteField.getDocument().addDocumentListener(documentListener);
  }

  @Override
  public void dispose() { }

  @Override
  protected void addComponents() {
    // The order of the add calls sets the order of the rows in the form.
    add(myDebuggersComponent);
    add(myConnectionComponent);
    add(myConnectionStatusComponent);
    add(myDownloadComponent);
    add(myUploadPathFieldComponent);
    addCommonComponents();
    add(myDelayComponent);
  }

  @Override
  public void setAnchor(JComponent anchor) {
    super.setAnchor(anchor);
    myConnectionComponent.setAnchor(anchor);
    myConnectionStatusComponent.setAnchor(anchor);
    myUploadPathFieldComponent.setAnchor(anchor);
  }

  @Override
  public void applyTo(@NotNull CommonProgramRunConfigurationParameters configuration) {
    super.applyTo(configuration);
    RemoteGdbServerRunConfiguration remoteGdbConfig = (RemoteGdbServerRunConfiguration)configuration;
    remoteGdbConfig.setHostId(HostData.getId(myHostData));
    remoteGdbConfig.setUploadFile(StringUtil.nullize(getUploadFile()));

    // Saves the computed placeholder, not the typed parameters; the launcher uses it only when the
    // program parameters are empty.
    String defaultGdbServerArgs = UIUtilKt.getEmptyText(((RawCommandLineEditor)myProgramParametersComponent.getComponent()).getTextField());
    remoteGdbConfig.setDefaultGdbServerArgs(defaultGdbServerArgs);
  }

  @Override
  public void reset(@NotNull CommonProgramRunConfigurationParameters configuration) {
    super.reset(configuration);
    RemoteGdbServerRunConfiguration remoteGdbConfig = (RemoteGdbServerRunConfiguration)configuration;
    String hostId = remoteGdbConfig.getHostId();
    // Without a stored host id, the current host, selection and upload folder are left as they
    // are.
    if (hostId != null) {
      HostData hostData = HostData.readHostData(hostId);
      setHostData(hostData);

      SshConfig sshConfig = HostData.getSshConfig(hostData);
      if (sshConfig != null) {
        myConnectionComboBox.select(sshConfig);
      }
      // Only the folder is shown, because getUploadFile appends the executable name again:
      // "/tmp/CLion/debug/app" shows as "/tmp/CLion/debug".
      myUploadPathField.setText(getUploadFolder(remoteGdbConfig.getUploadFile()));
    }
  }

  private void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String title, @NotNull TextFieldWithBrowseButton field) {
    // Credentials are looked up from the current host data when the browse action needs them; with
    // no SSH config the consumer is never called.
    RemoteDeploymentHelper.addBrowseRemoteHostAction(title, field,
        c -> {
          SshConfig sshConfig = HostData.getSshConfig(myHostData);
          if (sshConfig != null) {
            c.consume(sshConfig.copyToCredentials());
          }
        });
  }

  /**
   * Returns the parent folder with forward slashes, or null for a null path or a bare name such as
   * "app" that has no parent.
   */
  private static @Nullable String getUploadFolder(@Nullable String filePath) {
    if (filePath == null) {
      return null;
    }
    File parent = FileUtil.getParentFile(new File(filePath));
    if (parent == null) {
      return null;
    }
    return FileUtil.toSystemIndependentName(parent.getPath());
  }

  private void updateCredentials(@Nullable SshConfig sshConfig) {
    // A null selection, or the config already held, returns early, so selecting the current config
    // (as reset does) leaves the host data and the remote field untouched.
    if (sshConfig == null || sshConfig.equals(HostData.getSshConfig(myHostData))) {
      return;
    }

    setHostData(HostData.updateHostData(myHostData, sshConfig, "Remote GDB Server"));
    updateGdbConnectionParams(sshConfig);
  }

  /**
   * A null argument keeps the previous host data; a new host reruns the connection status check.
   */
  private void setHostData(@Nullable HostData hostData) {
    if (hostData != null) {
      myHostData = hostData;
      connectionChecker.run();
    }
  }

  /**
   * Holds "executable" until the editor publishes a real name.
   */
  private @NotNull String myExecutableName = DEFAULT_EXECUTABLE;

  private void updateUploadPath(@Nullable String execName) {
    // A null or empty name falls back to "executable".
    myExecutableName = StringUtil.defaultIfEmpty(execName, DEFAULT_EXECUTABLE);
    updateGdbServerArgs();
  }

  /**
   * Keeps the port and replaces the host: "oldhost:2345" with SSH host "board" becomes
   * "board:2345", and an empty field becomes "board:1234".
   */
  private void updateGdbConnectionParams(@NotNull SshConfig sshConfig) {
    String connectionString = StringUtil.notNullize(myGdbRemoteField.getText());
    String port = extractPort(connectionString);

    String host = sshConfig.getHost();
    myGdbRemoteField.setText(host + ":" + port);
  }

  /**
   * Takes the text after the last colon; a tail that is not a non-negative number, as in
   * "host:abc", gives "1234".
   */
  private static String extractPort(@NotNull String connectionString) {
    String port = StringUtil.substringAfterLast(connectionString, ":");
    return StringUtil.isNotNegativeNumber(port) ? port : DEFAULT_PORT;
  }

  private void updateGdbServerArgs() {
    RawCommandLineEditor component = (RawCommandLineEditor)myProgramParametersComponent.getComponent();

    String uploadFile = getUploadFile();

    String connectionString = StringUtil.notNullize(myGdbRemoteField.getText());
    String port = extractPort(connectionString);
    // For port 1234 and upload file "/tmp/CLion/debug/app" the placeholder is ":1234
    // /tmp/CLion/debug/app".
    UIUtilKt.setEmptyText(component.getTextField(), ":" + port + " " + uploadFile);
  }

  /**
   * Joins the upload folder and the executable name: "/tmp/CLion/debug/" with "app" gives
   * "/tmp/CLion/debug/app". An empty folder gives the bare name, which the launcher rejects
   * because it contains no slash.
   */
  private @NotNull String getUploadFile() {
    String uploadPath = myUploadPathField.getText();
    if (StringUtil.isEmpty(uploadPath)) {
      return myExecutableName;
    }

    return FileUtil.toSystemIndependentName(new File(uploadPath, myExecutableName).getPath());
  }
}
