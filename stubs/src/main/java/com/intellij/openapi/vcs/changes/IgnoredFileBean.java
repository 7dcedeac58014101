// Stand-in for the host platform's IgnoredFileBean: an ignore-list entry for one path.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * Unlike the platform class, this stub keeps only a path, no mask or type.
 */
public class IgnoredFileBean implements IgnoredFileDescriptor {
  private final String myPath;
  private final Project myProject;

  IgnoredFileBean(@Nullable String path, @Nullable Project project) {
    myPath = path;
    myProject = project;
  }

  @Override
  public @Nullable String getPath() {
    return myPath;
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IgnoredFileBean other && Objects.equals(myPath, other.myPath);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myPath);
  }
}
