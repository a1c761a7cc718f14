/*
 * Turns a word list into a reflective call on a DeviceApi object. The first word picks a member by
 * name and argument count, each later word is converted by the matching parameter's generic type,
 * and the result is printed according to its kind. Conversion recurses into maps and data classes.
 * The session is built once per StartOptions and kept on it, so later commands in the same run
 * reuse it.
 */
package app.input

import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * The start's device commands: every [DeviceApi] member under its own name (a property by its
 * name: `token`, `results2`), run on the run's [DeviceSession]. Arguments are read by parameter
 * type: a selector as `key=value` pairs, a tap target as a point `x,y` or else a selector,
 * numbers, `true`/`false`, enums by name, a map as `k=v` pairs joined by commas, a data class
 * (`LaunchOptions`, `ContactData`, `FileEntry2`, `TapOffset`) as `field=value` pairs with nested
 * pairs in parentheses, and `-` for null. A list as the last parameter takes the remaining words.
 * Missing trailing arguments are null. A member that returns an object (`results2`) runs the
 * following words as a command on that object.
 */
internal object DeviceCommands {
    /** The properties' accessors go by the property's name. */
    private val properties = mapOf("getToken" to "token", "setToken" to "token", "getResults2" to "results2")

    /** The command names. */
    val names: Set<String> = DeviceApi::class.java.methods.map { commandName(it.name) }.toSet()

    /** Builds the run's session on [options]' serial or the first online device. */
    private fun session(options: StartOptions, output: PrintStream): DeviceSession {
        val sdk = options.sdk
        // The serial comes from the options, then from the SDK, then from the first online device.
        // Finding none is an error.
        val serial = options.serial ?: sdk?.serial ?: AdbDeviceFinder().firstOnlineSerial() ?: error("no online device")
        val workDir = File("").absoluteFile
        return DeviceSession(
            serial, workDir = workDir, publicBaseUrl = workDir.path, deviceSource = sdk?.source,
            inAppSdkSelected = sdk != null, onLog = { output.println("note: $it") }, listener = sdk?.session,
        )
    }

    /** Runs [words] (a command name, then its arguments) on the run's session; prints the result. Returns the exit code. */
    fun run(options: StartOptions, words: List<String>, output: PrintStream): Int {
        // The first command stores its session in options.device, and later commands reuse it, so
        // device state carries over between them.
        val api = options.device ?: session(options, output).also { options.device = it }
        val result = try {
            invoke(api, DeviceApi::class.java, words)
        } catch (e: InvocationTargetException) {
            val cause = e.targetException
            output.println("error: ${cause.javaClass.simpleName}: ${cause.message}")
            return 1
        }
        when (result) {
            // A Unit result prints nothing, and Metrics prints its snapshot as key=value lines.
            Unit -> Unit
            is Metrics -> result.snapshot().forEach { (k, v) -> output.println("$k=$v") }
            is Map<*, *> -> result.forEach { (k, v) -> output.println("$k=$v") }
            is List<*> -> result.forEach { output.println(it) }
            else -> output.println(result)
        }
        return 0
    }

    private fun invoke(target: Any, type: Class<*>, words: List<String>): Any? {
        val args = words.drop(1)
        // words must hold at least the command name, because words[0] on an empty list throws.
        val method = choose(type, words[0], args.size)
        val params = method.genericParameterTypes
        val values = params.indices.map { i ->
            when {
                // Only a trailing List parameter gathers the rest. With args [a, b, c] and a list
                // at index 1, the list gets [b, c], and its elements stay strings.
                i == params.lastIndex && raw(params[i]) == List::class.java -> args.drop(i)
                else -> args.getOrNull(i)?.let { convert(it, params[i]) }
            }
        }
        val result = method.invoke(target, *values.toTypedArray())
        return when {
            // A zero-parameter member called with extra words is treated as a property. Its result
            // receives those words, and the first of them names the member to call on the returned
            // type.
            params.isEmpty() && args.isNotEmpty() && result != null -> invoke(result, method.returnType, args)
            // Void members return Unit so that run prints nothing for them.
            method.returnType == Void.TYPE -> Unit
            else -> result
        }
    }

    /** The member [name] with [count] parameters, else the shortest one taking more (a trailing list takes any count). */
    private fun choose(type: Class<*>, name: String, count: Int): Method {
        // The members are sorted by parameter count, so firstOrNull finds the smallest arity that
        // still fits.
        val members = type.methods.filter { commandName(it.name) == name }.sortedBy { it.parameterCount }
        // Example: with members of 1 and 3 parameters and 2 words, the 3-parameter member is
        // picked and its last argument is null. With 4 words neither fits, and a trailing-list or
        // zero-parameter member is the last resort.
        return members.firstOrNull { it.parameterCount == count }
            ?: members.firstOrNull { it.parameterCount > count }
            ?: members.lastOrNull { it.parameterCount == 0 || raw(it.genericParameterTypes.last()) == List::class.java }
            ?: throw IllegalArgumentException(
                if (members.isEmpty()) "unknown command: $name" else "$name takes ${members.joinToString(" or ") { "${it.parameterCount}" }} arguments",
            )
    }

    private fun commandName(method: String): String = properties[method] ?: method

    /**
     * Strips generics: List<String> becomes List, and a wildcard resolves to its first upper
     * bound.
     */
    private fun raw(type: Type): Class<*> = when (type) {
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> raw(type.upperBounds[0])
        else -> type as Class<*>
    }

    private fun convert(word: String, type: Type): Any? {
        // - means null for every type, so no parameter can receive the literal string "-".
        if (word == "-") return null
        val cls = raw(type)
        return when {
            // Comparing KClass values lets a boxed type, such as a nullable Long? parameter has,
            // match the same branch as the primitive.
            cls.kotlin == String::class -> word
            cls.kotlin == Int::class -> word.toInt()
            cls.kotlin == Long::class -> word.toLong()
            cls.kotlin == Double::class -> word.toDouble()
            // Only exactly "true" or "false" is accepted; anything else throws.
            cls.kotlin == Boolean::class -> word.toBooleanStrict()
            cls == ByteArray::class.java -> word.toByteArray()
            cls == Selector::class.java -> parseSelector(word)
            // A word containing = is read as a selector; otherwise it is a point such as 100,200.
            cls == TapTarget::class.java -> if ('=' in word) SelectorTarget(parseSelector(word)) else parsePoint(word)
            // Enum constants match by name, ignoring case. No match throws, listing the constants.
            cls.isEnum -> cls.enumConstants.firstOrNull { (it as Enum<*>).name.equals(word, ignoreCase = true) }
                ?: throw IllegalArgumentException("'$word' is none of ${cls.enumConstants.joinToString()}")
            // Keys stay strings, and each value is converted by the map's second type argument.
            // This lets nested data classes in parentheses work as values.
            cls == Map::class.java -> pairs(word).mapValues { (_, v) -> convert(v, (type as ParameterizedType).actualTypeArguments[1]) }
            else -> dataObject(cls, pairs(word))
        }
    }

    /** `k=v,k2=(nested pairs)` as a map; a value in parentheses loses them. */
    private fun pairs(word: String): Map<String, String> =
        splitTopLevel(word).associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim().removeSurrounding("(", ")") }

    /** A data class from its [fields] by name; a field not given keeps its default (its constructor's `$default` form). */
    private fun dataObject(cls: Class<*>, given: Map<String, String>): Any {
        // Static fields are dropped, and the remaining instance fields are taken, in order, as the
        // constructor's parameters.
        val fields = cls.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }
        // An unknown key fails before anything is built, and the error names the valid keys.
        given.keys.firstOrNull { key -> fields.none { it.name == key } }?.let {
            throw IllegalArgumentException("unknown key '$it' for ${cls.simpleName} (keys: ${fields.joinToString { f -> f.name }})")
        }
        // Fields that are not given get a placeholder: null, or a zero for a primitive, since
        // reflection can't pass null to a primitive parameter.
        val values = fields.map { f -> given[f.name]?.let { convert(it, f.genericType) } ?: zero(f.type) }
        // A constructor with two extra parameters is taken as the default-arguments form. When
        // there is none, the public constructor with exactly the field types is called, so every
        // field not given keeps its placeholder.
        val withDefaults = cls.declaredConstructors.firstOrNull { it.parameterCount == fields.size + 2 }
            ?: return cls.getConstructor(*fields.map { it.type }.toTypedArray()).newInstance(*values.toTypedArray())
        // Bit i marks field i as not given, so that field uses its declared default. If
        // ContactData's fields come as name, phone, email and only name is given, the mask is
        // 0b110 = 6.
        val missing = fields.indices.filter { fields[it].name !in given }.sumOf { 1 shl it }
        // The trailing null is the marker argument the default-arguments constructor takes.
        return withDefaults.newInstance(*values.toTypedArray(), missing, null)
    }

    private fun zero(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Double::class.javaPrimitiveType -> 0.0
        else -> null
    }
}
