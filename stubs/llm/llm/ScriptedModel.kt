// Stand-in for the LLM service (a server that can't be had here): a model that answers from the
// replies it is given, text and tool calls, one turn per request, in order.
package llm

import com.android.studiobot.agentsdk.conversations.MutableToolCallStep
import com.android.studiobot.datamodel.conversations.ModelResponseStep
import com.android.studiobot.datamodel.conversations.StepStatus
import com.android.studiobot.datamodel.conversations.StepType
import com.android.studiobot.datamodel.conversations.Trajectory
import com.android.studiobot.datamodel.data.Blob
import com.android.studiobot.datamodel.models.GenerationConfig
import com.android.studiobot.datamodel.models.Model
import com.android.studiobot.datamodel.models.ModelConfig
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Answers each request with the next of [turns]; asking past the last one is an error.
 *
 * The no-argument form reads the turns from the file that the system property `llm.script`
 * names, and has none without it: turns are separated by lines `---`; a line
 * `call <tool> <JSON object>` is a tool call,
 * and the other lines of a turn are its text.
 */
class ScriptedModel(private val turns: List<List<Reply>>) : Model, com.android.tools.idea.studiobot.Model {
  /** One part of a turn. */
  sealed interface Reply

  /** A text answer. */
  data class Text(val text: String) : Reply

  /** A call of the tool [toolName] with [args]. */
  data class Call(val toolName: String, val args: Map<String, Any> = mapOf()) : Reply

  private val nextTurn = AtomicInteger()

  constructor() : this(System.getProperty(SCRIPT_PROPERTY)?.let { parse(File(it).readText()) }.orEmpty())

  /** Takes the next turn; the model's turns are numbered from 1. */
  private fun takeTurn(): List<Reply> {
    val index = nextTurn.getAndIncrement()
    return turns.getOrNull(index)
      ?: error("The script has no reply for turn ${index + 1} (the system property $SCRIPT_PROPERTY names the script file)")
  }

  override fun config(): ModelConfig =
    ModelConfig(
      id = "scripted",
      providerClass = ScriptedModel::class.java.name,
      displayName = "Scripted model",
      inputTokenLimit = Int.MAX_VALUE,
      outputTokenLimit = Int.MAX_VALUE,
      isThirdParty = false,
      supportsFunctionCalling = true,
    )

  override fun generateContent(trajectory: Trajectory, config: GenerationConfig): Flow<ModelResponseStep> {
    val turn = takeTurn()
    return flow {
      for (reply in turn) {
        when (reply) {
          is Text -> emit(TextStep(reply.text))
          is Call -> emit(MutableToolCallStep(reply.toolName, reply.args))
        }
      }
    }
  }

  /** The same turns for the agents' prompt model: text as [Content.TextContent], calls as [Content.FunctionCall]. */
  override fun generateContent(
    prompt: Prompt,
    config: com.android.tools.idea.studiobot.GenerationConfig,
  ): Flow<Content> {
    val turn = takeTurn()
    return flow {
      for (reply in turn) {
        when (reply) {
          is Text -> emit(Content.TextContent(reply.text))
          is Call -> emit(Content.FunctionCall(reply.toolName, reply.args))
        }
      }
    }
  }

  private class TextStep(override val text: String) : ModelResponseStep {
    override val type: StepType get() = StepType.MODEL_RESPONSE
    override val status: StepStatus get() = StepStatus.DONE
    override val thought: String? get() = null
    override val image: Blob? get() = null
    override val thoughtSignature: String? get() = null
  }

  companion object {
    /** The system property that names the script file of the no-argument form. */
    const val SCRIPT_PROPERTY = "llm.script"

    /** Reads a script in the form the class comment describes. */
    private fun parse(script: String): List<List<Reply>> =
      script.lines().joinToString("\n").split(Regex("(?m)^---$")).map { turn ->
        val replies = mutableListOf<Reply>()
        val text = mutableListOf<String>()
        fun flushText() {
          if (text.any { it.isNotBlank() }) replies += Text(text.joinToString("\n").trim())
          text.clear()
        }
        for (line in turn.lines()) {
          if (line.startsWith("call ")) {
            flushText()
            val call = line.removePrefix("call ").trim()
            val name = call.substringBefore(' ')
            val args = call.substringAfter(' ', "{}")
            @Suppress("UNCHECKED_CAST")
            replies += Call(name, toValue(Json.parseToJsonElement(args).jsonObject) as Map<String, Any>)
          } else {
            text += line
          }
        }
        flushText()
        replies
      }

    /** JSON as plain values: a null entry of an object is left out, as an omitted argument. */
    private fun toValue(json: JsonElement): Any? =
      when (json) {
        is JsonNull -> null
        is JsonObject -> json.mapValues { toValue(it.value) }.filterValues { it != null }
        is JsonArray -> json.map { toValue(it) }
        is JsonPrimitive ->
          if (json.isString) json.content
          else json.booleanOrNull ?: json.longOrNull ?: json.content.toDouble()
      }
  }
}
