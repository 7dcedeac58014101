// Stand-in for the web deployment plug-in's WebDeploymentTopics: the message bus topics of deployment settings.
package com.jetbrains.plugins.webDeployment;

import com.intellij.util.messages.Topic;

public final class WebDeploymentTopics {
  public static final Topic<DeploymentConfigChangeListener> DEPLOYMENT_CONFIG =
    new Topic<>("deployment config", DeploymentConfigChangeListener.class);
  public static final Topic<WebServerConfigsChangedListener> WEB_SERVER_CONFIGS =
    new Topic<>("web server configs", WebServerConfigsChangedListener.class);

  private WebDeploymentTopics() {
  }
}
