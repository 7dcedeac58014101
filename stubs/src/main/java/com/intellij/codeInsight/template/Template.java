// Stand-in for the host platform's Template: a live template being expanded in an editor.
package com.intellij.codeInsight.template;

public abstract class Template {
}
