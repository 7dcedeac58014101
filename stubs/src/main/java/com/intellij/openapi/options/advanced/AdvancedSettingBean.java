// Stand-in for the host platform's AdvancedSettingBean: the bean of an <advancedSetting> registration (its attributes).
package com.intellij.openapi.options.advanced;

import com.intellij.util.xmlb.annotations.Attribute;

public final class AdvancedSettingBean {
  public String id;
  @Attribute("default") public String defaultValue;
  public String groupKey;
  public String bundle;
}
