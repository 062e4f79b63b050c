package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Tool
import kotlin.reflect.KClass

/** The arguments class of this tool, as [getArgKlass] finds it. */
val Tool<*>.argKlass: KClass<*>
  get() = getArgKlass(this)
