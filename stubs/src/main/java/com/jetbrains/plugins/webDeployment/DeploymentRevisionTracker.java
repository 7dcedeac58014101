// Stand-in for the web deployment plug-in's DeploymentRevisionTracker: remembers which file revisions were deployed.
package com.jetbrains.plugins.webDeployment;

public interface DeploymentRevisionTracker {
}
