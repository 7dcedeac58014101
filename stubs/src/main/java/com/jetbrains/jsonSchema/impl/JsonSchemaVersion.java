// Stand-in for the host JSON plug-in's JsonSchemaVersion: the JSON schema drafts.
package com.jetbrains.jsonSchema.impl;

public enum JsonSchemaVersion {
  SCHEMA_4, SCHEMA_6, SCHEMA_7
}
