// Stand-in for the host platform's ApplicationNamesInfo: the names of the running product (set by the launcher; empty until then).
package com.intellij.openapi.application;

public class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();
  private String fullProductName = "";

  public static ApplicationNamesInfo getInstance() {
    return INSTANCE;
  }

  public String getFullProductName() {
    return fullProductName;
  }

  public void setFullProductName(String name) {
    fullProductName = name;
  }

  public String getProductName() {
    return fullProductName;
  }

  public String getFullProductNameWithEdition() {
    return fullProductName;
  }

  public String getScriptName() {
    return fullProductName.toLowerCase(java.util.Locale.ROOT).replace(' ', '-');
  }
}
