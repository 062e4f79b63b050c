/*
 * Parses one text command of the form name(arg=value, ...) into a tool and an argument map, and
 * can then run that tool. A small tokenizer reads from a shared offset into the input. peek
 * restores that offset after reading ahead, expect reads a token and checks its type, and parse
 * resets the offset to zero before it starts. Tool lookup tries the project's tools first, then
 * the tools listed by each MCP client. execute builds the invocation and tool contexts, turns the
 * map into an argument object (MCP tools get the raw map instead) and runs the handler.
 */
package com.android.studio.ml.bot.commands

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.ChatModelManager
import com.android.studiobot.agentsdk.agents.RunConfig
import com.android.studiobot.agentsdk.tools.NoArgs
import com.android.studiobot.agentsdk.tools.ReflectionUtil
import com.android.tools.idea.studiobot.GenerationConfig
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.McpToolWrapper
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.getArgKlass
import com.google.aiplugin.mcp.McpHost
import com.google.aiplugin.mcp.tools.qualifiedName
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

@StabilityInferred(parameters = 0)
open class CallParser(protected val project: Project?, private val string: String) {
    /**
     * Index of the next unread character; every tokenizing and parsing method below advances or
     * restores it.
     */
    private var offset = 0

    private fun error(message: String, offset: Int? = null): Nothing {
        // Reports the explicit offset when given (such as the start of a bad token), otherwise the
        // current read position.
        kotlin.error("Couldn't parse $string; around offset ${offset ?: this.offset}: $message")
    }

    private enum class TokenType {
            EOF,
            IDENTIFIER,
            NUMBER,
            STRING_LITERAL,
            LPAREN,
            RPAREN,
            LBRACKET,
            RBRACKET,
            LBRACE,
            RBRACE,
            ASSIGN,
            COMMA
        }

    /**
     * Returns the token type and its text; punctuation and EOF tokens carry empty text, so callers
     * only read the text of identifiers, numbers and strings.
     */
    private fun nextToken(): Pair<TokenType, String> {
        // skip whitespace first
        while (offset < string.length && string[offset].isWhitespace()) {
            offset++
        }

        if (offset >= string.length) {
            return Pair(TokenType.EOF, "")
        }
        val first = string[offset++]
        // Either quote character opens a literal and only the same character closes it. An escaped
        // character is kept as is, so \" yields " and \\ yields \, while \n becomes a newline.
        // With no closing quote the literal runs to the end of input without an error.
        if (first == '\'' || first == '"') {
            var temp = offset
            val builder = StringBuilder()
            while (temp < string.length) {
                val c = string[temp]
                if (c == '\\') {
                    // Honor escaped characters; include the *next* character.
                    // Also translate \n into a newline.
                    temp++
                    if (temp < string.length) {
                        val d = string[temp]
                        builder.append(if (d == 'n') '\n' else d)
                    }
                } else if (c == first) {
                    temp++
                    break
                } else {
                    builder.append(c)
                }
                temp++
            }
            // Moves past the closing quote, or to the end of the input if the literal was never
            // closed.
            offset = temp
            return Pair(TokenType.STRING_LITERAL, builder.toString())
        } else if (first == '=') {
            return Pair(TokenType.ASSIGN, "")
        } else if (first == '(') {
            return Pair(TokenType.LPAREN, "")
        } else if (first == ')') {
            return Pair(TokenType.RPAREN, "")
        } else if (first == '[') {
            return Pair(TokenType.LBRACKET, "")
        } else if (first == ']') {
            return Pair(TokenType.RBRACKET, "")
        } else if (first == '{') {
            return Pair(TokenType.LBRACE, "")
        } else if (first == '}') {
            return Pair(TokenType.RBRACE, "")
        } else if (first == ',') {
            return Pair(TokenType.COMMA, "")
        } else if (Character.isJavaIdentifierStart(first)) {
            var temp = offset
            while (temp < string.length && (Character.isJavaIdentifierPart(string[temp]) || string[temp] == '-' || string[temp] == '/')) {
                temp++
            }
            // The first character was already consumed, so the substring starts one position back
            // to include it.
            val identifier = string.substring(offset - 1, temp)
            offset = temp
            return Pair(TokenType.IDENTIFIER, identifier)
        } else if (Character.isDigit(first)) {
            var temp = offset
            while (temp < string.length && (Character.isDigit(string[temp]) || string[temp] == '.')) {
                temp++
            }
            val numberString = string.substring(offset - 1, temp)
            offset = temp
            return Pair(TokenType.NUMBER, numberString)
        } else {
            error("Unexpected token $first", offset - 1)
        }
    }

    /**
     * Reads ahead without consuming: the offset is restored, so the next nextToken call returns
     * the same token.
     */
    private fun peek(): Pair<TokenType, String> {
        val oldOffset = offset
        val result = nextToken()
        offset = oldOffset
        return result
    }

    private fun expect(tokenType: TokenType) {
        val oldOffset = offset
        val next = nextToken()
        if (tokenType != next.first) {
            // Points the error at where the unexpected token began, not past it.
            error("Expected $tokenType, was ${next.first}", oldOffset)
        }
    }

    suspend fun parse(): Pair<Tool<*>, Map<String, Any>> {
        offset = 0
        // Note that this only works for tools with a single primary constructor
        val next = nextToken()
        if (next.first != TokenType.IDENTIFIER) {
            error("Expected tool name, was ${next.second}")
        }
        val toolName = next.second
        val tool = findTool(toolName) ?: error("Couldn't find a tool named `$toolName` - check /tools")
        // A bare tool name with nothing after it yields an empty argument map. Any other text
        // after the name must start with '(' or parseArguments fails.
        val nextAfterName = peek()
        if (nextAfterName.first == TokenType.EOF) {
            return Pair(tool, emptyMap())
        }
        // If this is an MCP tool, the argument bindings don't matter, so don't need to find them.
        val parameters = when (tool) {
            is McpToolWrapper -> emptyList()
            else -> getArgKlass(tool).primaryConstructor?.parameters ?: emptyList()
        }
        val arguments = parseArguments(parameters)
        return Pair(tool, arguments)
    }

    /**
     * An exact name match among the project's tools wins over MCP tools. Without a project, only
     * findMcpTool is consulted, and it returns null in that case.
     */
    open suspend fun findTool(toolName: String): Tool<*>? {
        project?.let {
            ToolsProvider.getTools(it).find { it.name == toolName }?.let {
                return it
            }
        }

        return findMcpTool(toolName)
    }

    /**
     * Looks up a tool defined by an MCP server.
     *
     * @param toolName The tool name, which will include the server prefix if necessary
     */
    internal open suspend fun findMcpTool(toolName: String): Tool<*>? {
        val project = project ?: return null
        val host = McpHost.getInstance(project)
        // Walk through all the clients and list their tools to see if any have the one we're looking for
        for (client in host.clients) {
            // Clients are queried in host order and the first match is returned.
            val tools = client.listTools().tools
            // Match either the server-qualified name or the simple name
            tools.find { it.qualifiedName(client) == toolName || it.name == toolName }?.let { mcpTool ->
                return McpToolWrapper(client, mcpTool)
            }
        }

        return null
    }

    suspend fun execute(): Response {
        // A project is required here, unlike parse, which can run with a null project.
        val project = project ?: error("Project must be set for execution")
        val (tool, arguments) = parse()
        val parentContext = InvocationContext.create(
            project = project,
            sessionId = "_call_parser_session_",
            model = ChatModelManager.getInstance().getCurrentChatModelOrDefault(),
            runConfig = RunConfig(),
            generationConfig = GenerationConfig(),
        )
        val toolContext = ToolContext.create(
            project = project,
            invocationContext = parentContext,
        )
        val handler = createHandler(tool, toolContext, arguments)
        return handle(handler)
    }

    /**
     * Open so that a subclass can intercept or replace how the handler is run.
     */
    open suspend fun handle(handler: ToolHandler): Response {
        return handler.handle()
    }

    private fun <Args : Any> createHandler(
        tool: Tool<Args>,
        context: ToolContext,
        argMap: Map<String, Any>
    ): ToolHandler {
        if (tool is McpToolWrapper) {
            // MCP tools take the parsed map directly, and NoArgs is passed as the typed argument
            // object.
            tool.arguments = argMap
            return tool.createHandler(
                context,
                NoArgs
            )
        }
        // Builds the tool's argument object from the map, whose keys are the constructor parameter
        // names resolved by parseFields.
        val args = ReflectionUtil.instantiateArgs(getArgKlass(tool), argMap)
        return tool.createHandler(context, args)
    }

    // Example: toolCall(foo=3, bar="hello") -> mapOf("foo" to 3, "bar" to "hello")
    internal fun parseArguments(parameters: List<KParameter> = emptyList()): Map<String, Any> {
        expect(TokenType.LPAREN)
        return parseFields(parameters, TokenType.RPAREN)
    }

    // The values up to [close]. An object argument, e.g. chunk={target="a", replacement="b"},
    // holds the fields of its parameter's class the same way, up to its `}`.
    private fun parseFields(parameters: List<KParameter>, close: TokenType): Map<String, Any> {
        // Counts every value read, named or positional, and picks the parameter used for the next
        // positional value.
        var paramIndex = 0
        val result = mutableMapOf<String, Any>()
        while (true) {
            var token = nextToken()
            if (token.first == close) {
                break
            }

            // For a tool with parameters (path, line), f("a", line=3) gives path="a" by position
            // and line=3 by name. A third unnamed value with no matching parameter would get the
            // key arg2.
            var currentParam = parameters.getOrNull(paramIndex)
            val key = if (token.first == TokenType.IDENTIFIER) {
                val name = token.second
                // A name that matches no parameter leaves currentParam null, so a number assigned
                // to it is typed by the fallback rules below.
                currentParam = parameters.find { it.name == name }
                name
            } else {
                currentParam?.name ?: "arg$paramIndex"
            }

            if (token.first == TokenType.IDENTIFIER) {
                // Consume next expected token which will be assignment, ignore it,
                // then consume the next which will the be value
                expect(TokenType.ASSIGN)
                // Replaces the name token with the value token, so the switch below only ever sees
                // values.
                token = nextToken()
            }

            val value: Any = when (token.first) {
                // String literals can be converted directly
                TokenType.STRING_LITERAL -> {
                    token.second
                }
                // Number literals are more complicated
                TokenType.NUMBER -> {
                    val s = token.second
                    if (currentParam != null) {
                        // A nullable type such as `kotlin.Long?` converts as its plain type. For
                        // a Double parameter, `3` becomes 3.0.
                        when (currentParam.type.toString().removeSuffix("?")) {
                            "kotlin.Int" -> s.toInt()
                            "kotlin.Long" -> s.toLong()
                            "kotlin.Float" -> s.toFloat()
                            "kotlin.Double" -> s.toDouble()
                            else -> s.toInt()
                        }
                    } else if (s.contains(".")) {
                        s.toDouble()
                    } else {
                        s.toLong()
                    }
                }

                TokenType.LBRACKET -> {
                    // The opening bracket is already consumed; lists may only contain string
                    // literals.
                    parseStringList()
                }
                TokenType.LBRACE -> {
                    // The nested object uses the parameter class's constructor parameters. If the
                    // class is unknown, the parameter list is empty and fields without names get
                    // keys arg0, arg1 and so on.
                    val klass = currentParam?.type?.classifier as? KClass<*>
                    parseFields(klass?.primaryConstructor?.parameters.orEmpty(), TokenType.RBRACE)
                }
                else -> error("Unexpected argument ${token.second}")
            }

            // A repeated key overwrites the earlier value.
            result[key] = value
            paramIndex++
            if (peek().first == TokenType.COMMA) {
                expect(TokenType.COMMA)
            }
        }
        return result
    }

    /**
     * Called after '[' has been read. [] gives an empty list, and a trailing comma as in ["a",] is
     * accepted because the next token is ']'.
     */
    private fun parseStringList(): List<String> {
        val list = mutableListOf<String>()
        while (true) {
            val token = nextToken()
            if (token.first == TokenType.RBRACKET) {
                break
            }

            if (token.first != TokenType.STRING_LITERAL) {
                error("Unexpected token type ${token.first} in [] list")
            }
            list.add(token.second)
            // A string must be followed by ',' or ']'; anything else is reported as a missing
            // comma.
            val comma = nextToken()
            if (comma.first == TokenType.RBRACKET) {
                break
            }
            if (comma.first != TokenType.COMMA) {
                error("Expected comma after argument")
            }
        }
        return list
    }
}
