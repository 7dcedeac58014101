// Stand-in for the host platform's TemplateManager: starts live templates; here only the topic their start is told on.
package com.intellij.codeInsight.template;

import com.intellij.util.messages.Topic;

public abstract class TemplateManager {
  public static final Topic<TemplateManagerListener> TEMPLATE_STARTED_TOPIC =
    Topic.create("TEMPLATE_STARTED", TemplateManagerListener.class);
}
