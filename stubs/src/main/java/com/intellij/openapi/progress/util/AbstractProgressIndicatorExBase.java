// Stand-in for the host platform's AbstractProgressIndicatorExBase.
package com.intellij.openapi.progress.util;

public class AbstractProgressIndicatorExBase extends AbstractProgressIndicatorBase {
}
