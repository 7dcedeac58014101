// Stand-in for the IntelliLang plug-in's LanguageInjectionSupport: the kind of injection (here the temporary one) that an injected place belongs to.
package org.intellij.plugins.intelliLang.inject;

public class LanguageInjectionSupport {
}
