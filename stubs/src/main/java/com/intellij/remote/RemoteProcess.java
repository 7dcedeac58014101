// Stand-in for the host platform's RemoteProcess: a process running on another machine.
package com.intellij.remote;

public abstract class RemoteProcess extends Process {
  public abstract boolean killProcessTree();
}
