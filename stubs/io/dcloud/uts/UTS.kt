/*
 * Stand-in for the uni-app runtime's io.dcloud.uts package, which no registry serves: only the
 * members this plug-in calls, each doing the real work.
 */
package io.dcloud.uts

import android.content.Context

class Map<K, V> : LinkedHashMap<K, V>()

fun <K, V> resolveUTSKeyIterator(map: Map<K, V>): Iterator<kotlin.collections.Map.Entry<K, V>> {
    return map.entries.iterator()
}

private fun isIntegral(n: Number): Boolean = n is Int || n is Long || n is Short || n is Byte

// Two integral operands give an integral result, so an Int counter stays an Int map key.
private fun arithmetic(a: Number, b: Number, integral: (Long, Long) -> Long, real: (Double, Double) -> Double): Number {
    if (!isIntegral(a) || !isIntegral(b)) return real(a.toDouble(), b.toDouble())
    val result = integral(a.toLong(), b.toLong())
    return if (result in Int.MIN_VALUE..Int.MAX_VALUE) result.toInt() else result
}

operator fun Number.plus(other: Number): Number = arithmetic(this, other, Long::plus, Double::plus)

operator fun Number.minus(other: Number): Number = arithmetic(this, other, Long::minus, Double::minus)

operator fun Number.times(other: Number): Number = arithmetic(this, other, Long::times, Double::times)

operator fun Number.compareTo(other: Number): Int {
    if (isIntegral(this) && isIntegral(other)) return toLong().compareTo(other.toLong())
    return toDouble().compareTo(other.toDouble())
}

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

object UTSAndroid {
    // Set by the runtime's Application as it starts.
    internal var appContext: Context? = null

    fun getAppContext(): Context? = appContext
}

/** Keeps native instances that the JS side reaches by an Int handle. */
object UTSBridge {
    private val instances = HashMap<Int, Any>()

    fun registerJavaScriptClassInstance(instance: Any): Int {
        val handle = instances.size + 1
        instances[handle] = instance
        return handle
    }

    fun getJavaScriptClassInstance(handle: Int): Any? = instances[handle]
}

/** A JS function handed to native code; invoking it passes the arguments on to that function. */
class UTSCallback(private val jsFunction: (args: List<Any?>) -> Unit) {
    // Native wrapper cached by the plug-in's proxy.
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?) {
        jsFunction(args.toList())
    }
}
