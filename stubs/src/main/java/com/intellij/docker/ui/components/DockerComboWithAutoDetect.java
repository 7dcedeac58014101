// Stand-in for the host Docker plugin's server combo box: the Docker servers set up in the IDE, one selected, with a
// button for their settings.
package com.intellij.docker.ui.components;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Lists the Docker servers of the remote-servers manager in a combo box beside a button.
 * selectServerInCombo rebuilds the model and selects the named server, or for null the first name
 * the predicate accepts, leaving nothing selected when none matches, then tells every listener.
 * getSelectedServer looks the selected name up in the manager again.
 */
public class DockerComboWithAutoDetect extends JPanel implements Disposable {
  private final Predicate<String> myIsSupported;
  private final ComboBox<DockerServerItem> myComboBox = new ComboBox<>();
  private final JButton myButton = new JButton();
  private final List<ChangeListener> myListeners = new CopyOnWriteArrayList<>();

  /** The predicate tells which servers (by name) may be chosen automatically. */
  public DockerComboWithAutoDetect(@NotNull Predicate<String> isSupported) {
    super(new BorderLayout());
    myIsSupported = isSupported;
    add(myComboBox, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public @NotNull JButton getButton() {
    return myButton;
  }

  public @NotNull JComboBox<DockerServerItem> getComboBox() {
    return myComboBox;
  }

  public void addChangeListener(@NotNull ChangeListener listener) {
    myListeners.add(listener);
  }

  /** Lists the Docker servers anew and selects the named one; for null, the first server the predicate accepts. */
  public void selectServerInCombo(@Nullable String serverName) {
    DefaultComboBoxModel<DockerServerItem> model = new DefaultComboBoxModel<>();
    DockerServerItem selection = null;
    for (RemoteServer<DockerCloudConfiguration> server : RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())) {
      DockerServerItem item = new DockerServerItem(server.getName());
      model.addElement(item);
      boolean wanted = serverName == null ? selection == null && myIsSupported.test(server.getName()) : server.getName().equals(serverName);
      if (wanted) selection = item;
    }
    model.setSelectedItem(selection);
    myComboBox.setModel(model);
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : myListeners) listener.stateChanged(event);
  }

  public @Nullable DockerServerItem getSelectedItem() {
    return (DockerServerItem)myComboBox.getSelectedItem();
  }

  public @Nullable RemoteServer<DockerCloudConfiguration> getSelectedServer() {
    DockerServerItem item = getSelectedItem();
    return item == null ? null : RemoteServersManager.getInstance().findByName(item.getServerName(), DockerCloudType.getInstance());
  }

  @Override
  public void dispose() {
    myListeners.clear();
  }

  public static final class DockerServerItem {
    private final String myServerName;

    public DockerServerItem(@NotNull String serverName) {
      myServerName = serverName;
    }

    public @NotNull String getServerName() {
      return myServerName;
    }

    @Override
    public String toString() {
      return myServerName;
    }
  }
}
