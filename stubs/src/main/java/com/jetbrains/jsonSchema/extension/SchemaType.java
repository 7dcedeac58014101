// Stand-in for the host JSON plug-in's SchemaType: where a JSON schema comes from.
package com.jetbrains.jsonSchema.extension;

public enum SchemaType {
  schema, userSchema, embeddedSchema, remoteSchema
}
