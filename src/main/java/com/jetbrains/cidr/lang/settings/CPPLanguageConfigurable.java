package com.jetbrains.cidr.lang.settings;

import com.intellij.openapi.options.SearchableConfigurable;

/**
 * The base of the settings pages under Languages & Frameworks | C/C++; each page gives its own id.
 */
public abstract class CPPLanguageConfigurable implements SearchableConfigurable {
}
