// Stand-in for the web deployment plug-in's AccessType: the protocol a deployment server is reached by.
package com.jetbrains.plugins.webDeployment.config;

public enum AccessType {
  FTP, SFTP
}
