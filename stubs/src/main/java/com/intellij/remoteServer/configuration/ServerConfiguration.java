// Stand-in for the host platform's ServerConfiguration: the settings of one remote server.
package com.intellij.remoteServer.configuration;

public abstract class ServerConfiguration {
}
