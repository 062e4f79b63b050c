/*
 * Names a client by its registry name, else its reported server name, else its hexadecimal hash
 * code.
 */
package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.GlobalMcpServerRegistry
import io.modelcontextprotocol.kotlin.sdk.client.Client

fun Client.id(): String =
  GlobalMcpServerRegistry.getInstance().getServerName(this) ?: serverVersion?.name ?: hashCode().toString(16)
