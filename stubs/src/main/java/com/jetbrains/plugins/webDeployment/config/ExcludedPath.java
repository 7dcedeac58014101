// Stand-in for the web deployment plug-in's ExcludedPath: a local or server path left out of deployment.
package com.jetbrains.plugins.webDeployment.config;

import java.util.Objects;

public class ExcludedPath {
  private final String myPath;
  private final boolean myLocal;

  public ExcludedPath(String path, boolean local) {
    myPath = path;
    myLocal = local;
  }

  public String getPath() { return myPath; }
  public boolean isLocal() { return myLocal; }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExcludedPath p && myLocal == p.myLocal && Objects.equals(myPath, p.myPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myPath, myLocal);
  }

  @Override
  public String toString() {
    return (myLocal ? "local:" : "remote:") + myPath;
  }
}
