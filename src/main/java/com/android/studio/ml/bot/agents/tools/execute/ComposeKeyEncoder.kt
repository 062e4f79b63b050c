package com.android.studio.ml.bot.agents.tools.execute

/**
 * The key encoder of the Compose terminal: the terminal only shows what a command prints and takes
 * no typed keys, so there is nothing to encode yet.
 */
class ComposeKeyEncoder
