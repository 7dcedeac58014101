// Stand-in for the host platform's LocalAttachHost: this machine as an attach host.
package com.intellij.xdebugger.attach;

public class LocalAttachHost implements XAttachHost {
  public static final LocalAttachHost INSTANCE = new LocalAttachHost();
}
