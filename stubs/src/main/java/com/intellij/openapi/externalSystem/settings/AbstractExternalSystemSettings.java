// Stand-in for the host platform's AbstractExternalSystemSettings: the linked projects of one external
// system in a project, with change events published on a topic.
package com.intellij.openapi.externalSystem.settings;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class AbstractExternalSystemSettings<
  SS extends AbstractExternalSystemSettings<SS, PS, L>,
  PS extends ExternalProjectSettings,
  L extends ExternalSystemSettingsListener<PS>> implements Disposable {

  private final Topic<L> changesTopic;
  private final Project project;
  private final Map<String, PS> linkedProjectsSettings = new TreeMap<>();

  protected AbstractExternalSystemSettings(@NotNull Topic<L> topic, @NotNull Project project) {
    this.changesTopic = topic;
    this.project = project;
  }

  @Override
  public void dispose() {
  }

  public @NotNull Project getProject() {
    return project;
  }

  public abstract void subscribe(@NotNull ExternalSystemSettingsListener<PS> listener);

  public abstract void subscribe(@NotNull ExternalSystemSettingsListener<PS> listener, @NotNull Disposable parentDisposable);

  protected void doSubscribe(@NotNull L listener, @NotNull Disposable parentDisposable) {
    project.getMessageBus().connect(parentDisposable).subscribe(changesTopic, listener);
  }

  protected abstract void copyExtraSettingsFrom(@NotNull SS settings);

  protected abstract void checkSettings(@NotNull PS old, @NotNull PS current);

  public @NotNull Topic<L> getChangesTopic() {
    return changesTopic;
  }

  public @NotNull L getPublisher() {
    return project.getMessageBus().syncPublisher(changesTopic);
  }

  public @NotNull Collection<PS> getLinkedProjectsSettings() {
    return Collections.unmodifiableCollection(linkedProjectsSettings.values());
  }

  public @Nullable PS getLinkedProjectSettings(@NotNull String linkedProjectPath) {
    return linkedProjectsSettings.get(linkedProjectPath);
  }

  public void linkProject(@NotNull PS settings) {
    PS existing = linkedProjectsSettings.get(settings.getExternalProjectPath());
    if (existing != null) {
      throw new IllegalArgumentException("Project " + settings.getExternalProjectPath() + " is already linked");
    }
    linkedProjectsSettings.put(settings.getExternalProjectPath(), settings);
    getPublisher().onProjectsLinked(Collections.singleton(settings));
  }

  public void unlinkExternalProject(@NotNull String linkedProjectPath) {
    if (linkedProjectsSettings.remove(linkedProjectPath) != null) {
      getPublisher().onProjectsUnlinked(Collections.singleton(linkedProjectPath));
    }
  }

  /**
   * Unlike the platform, this stub keeps linked paths that are missing from the collection and
   * publishes no linked or unlinked events; it only replaces entries and checks those that were
   * already there.
   */
  public void setLinkedProjectsSettings(@NotNull Collection<? extends PS> settings) {
    for (PS current : settings) {
      PS old = linkedProjectsSettings.put(current.getExternalProjectPath(), current);
      if (old != null) checkSettings(old, current);
    }
  }

  protected void fillState(@NotNull State<PS> state) {
    state.setLinkedExternalProjectsSettings(new TreeSet<>(linkedProjectsSettings.values()));
  }

  protected void loadState(@NotNull State<PS> state) {
    linkedProjectsSettings.clear();
    Set<PS> settings = state.getLinkedExternalProjectsSettings();
    if (settings != null) {
      for (PS s : settings) linkedProjectsSettings.put(s.getExternalProjectPath(), s);
    }
  }

  public interface State<S> {
    Set<S> getLinkedExternalProjectsSettings();

    void setLinkedExternalProjectsSettings(Set<S> settings);
  }
}
