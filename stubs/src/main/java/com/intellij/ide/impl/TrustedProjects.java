// Stand-in for the host platform's TrustedProjects: a project is trusted once the user says so
// (here: once setTrusted is called), and then the listeners are told.
package com.intellij.ide.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

public final class TrustedProjects {
  private static final Key<Boolean> TRUSTED = Key.create("project.trusted");

  private TrustedProjects() {
  }

  public static boolean isTrusted(@NotNull Project project) {
    return Boolean.TRUE.equals(project.getUserData(TRUSTED));
  }

  public static void setTrusted(@NotNull Project project, boolean trusted) {
    project.putUserData(TRUSTED, trusted);
    if (trusted) ApplicationManager.getApplication().getMessageBus().syncPublisher(TrustStateListener.TOPIC).onProjectTrusted(project);
  }

  /** UNSURE until the user has said whether the project is trusted. */
  public static @NotNull com.intellij.util.ThreeState getTrustedState(@NotNull Project project) {
    Boolean trusted = project.getUserData(TRUSTED);
    return trusted == null ? com.intellij.util.ThreeState.UNSURE : com.intellij.util.ThreeState.fromBoolean(trusted);
  }
}
