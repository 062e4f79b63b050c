package com.google.aiplugin.agents

import com.google.gson.Gson
import java.io.File

/** Writes [items] to this file as JSON Lines: one JSON object per line, in order. */
fun File.writeJsonl(items: List<Any>) {
  val gson = Gson()
  bufferedWriter().use { out -> items.forEach { out.write(gson.toJson(it)); out.newLine() } }
}
