// Stand-in for the host platform's ApplicationInfoEx: the extended product information.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.ApplicationInfo;

public abstract class ApplicationInfoEx extends ApplicationInfo {
}
