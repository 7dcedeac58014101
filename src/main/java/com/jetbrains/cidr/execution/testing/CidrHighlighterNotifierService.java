/*
 * Project-level service that broadcasts each gutter marker made for a test on the project's
 * message bus under TOPIC, giving subscribers the test path and text range. getInstance returns
 * the project's single instance. fireLineMarkCreated publishes through syncPublisher, so listeners
 * run on the caller's thread before it returns.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the project's listeners each gutter marker made for a test, by the test's path and the
 * marker's range.
 */
@Service(Service.Level.PROJECT)
public final class CidrHighlighterNotifierService {
  public interface Listener {
    void lineMarkCreated(@NotNull String testPath, @NotNull TextRange range);
  }

  /**
   * Subscribers connect to this topic on the project's message bus to receive the markers.
   */
  public static final Topic<Listener> TOPIC = Topic.create("CIDR test line markers", Listener.class);

  @NotNull private final Project myProject;

  public CidrHighlighterNotifierService(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static CidrHighlighterNotifierService getInstance(@NotNull Project project) {
    return project.getService(CidrHighlighterNotifierService.class);
  }

  public void fireLineMarkCreated(@NotNull String testPath, @NotNull TextRange range) {
    myProject.getMessageBus().syncPublisher(TOPIC).lineMarkCreated(testPath, range);
  }
}
