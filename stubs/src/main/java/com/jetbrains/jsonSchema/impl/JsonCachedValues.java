// Stand-in for the JSON schema plug-in's JsonCachedValues: the keys under which parsed JSON of a file is cached on it.
package com.jetbrains.jsonSchema.impl;

import com.intellij.openapi.util.Key;

public final class JsonCachedValues {
  public static final Key<Object> OBJECT_FOR_FILE_KEY = Key.create("JsonSchemaObjectForFile");

  private JsonCachedValues() {
  }
}
