package com.android.studiobot.tmpcheck
import kotlin.test.Test
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
class TmpScriptTest {
  @Test fun t() = runTest {
    val f = java.io.File.createTempFile("script", ".txt")
    f.writeText("Hello\nthere\ncall sum {\"a\": 2, \"b\": 3.5, \"l\": [1, \"x\", null], \"n\": null, \"o\": {\"k\": true}}\r\n---\ncall hand_off\nbye\n")
    System.setProperty("llm.script", f.path)
    val m = llm.ScriptedModel()
    val t = com.android.studiobot.agentsdk.conversations.MutableTrajectory()
    repeat(2) { m.generateContent(t).toList().forEach { s -> println("STEP ${s.type} ${s.text} " + ((s as? com.android.studiobot.agentsdk.conversations.MutableToolCallStep)?.let { it.toolName + " " + it.args + " " + it.args.values.map { v -> v.javaClass.simpleName } } ?: "")) } }
    println("ERR " + runCatching { m.generateContent(t) }.exceptionOrNull()?.message)
  }
}
