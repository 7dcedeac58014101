// Stand-in for the web deployment plug-in's WebServerConfigsChangedListener: told when the server list changes.
package com.jetbrains.plugins.webDeployment;

public interface WebServerConfigsChangedListener {
  void serversChanged();
}
