/*
 * Application-wide settings for the conversion feature, kept in convertOptions.xml and reached
 * through getInstance.
 */
package com.jetbrains.swift.symbols.swiftoc.translator;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

@State(
    name = "ConvertOptions",
    storages = {@Storage("convertOptions.xml")}
)
public class ConvertOptions implements PersistentStateComponent<ConvertOptions> {

  // Both flags are package-private fields that the XML serializer reads and writes; these defaults
  // hold until loadState copies in saved values.
  boolean DONT_SHOW_CONVERT_DIALOG = false;
  boolean ENABLE_CONVERSION = true;

  @Override
  public ConvertOptions getState() {
    // Returning the instance itself makes its current field values the state that gets saved.
    return this;
  }

  @Override
  public void loadState(@NotNull ConvertOptions state) {
    XmlSerializerUtil.copyBean(state, this);
  }

  public static ConvertOptions getInstance() {
    return ApplicationManager.getApplication().getService(ConvertOptions.class);
  }
}
