package com.google.aiplugin.mcp.tools

import io.modelcontextprotocol.kotlin.sdk.Tool
import kotlinx.serialization.json.JsonObject

/**
 * JSON schema of a tool's input beyond its properties and required names, which the model would
 * get as it is. The SDK's [Tool.Input] keeps only those two when it decodes a server's tool list,
 * so a listed tool has none.
 */
val Tool.Input.additionalSchema: JsonObject?
  get() = null
