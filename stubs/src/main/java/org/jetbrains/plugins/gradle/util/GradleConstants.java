// Stand-in for the Gradle plug-in's GradleConstants: the Gradle external system id.
package org.jetbrains.plugins.gradle.util;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

public final class GradleConstants {
  public static final ProjectSystemId SYSTEM_ID = new ProjectSystemId("GRADLE", "Gradle");

  private GradleConstants() {
  }
}
