// Stand-in for the host platform's TemplateManagerImpl: the live templates running in editors; none run here.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class TemplateManagerImpl {
  private static final TemplateManagerImpl INSTANCE = new TemplateManagerImpl();

  public static TemplateManagerImpl getInstance(Project project) {
    return INSTANCE;
  }

  /** The template running in the editor; none without a running IDE. */
  public Object getActiveTemplate(Editor editor) {
    return null;
  }

  /** The state of the template running in the editor; none without a running IDE. */
  public static TemplateState getTemplateState(Editor editor) {
    return null;
  }
}
