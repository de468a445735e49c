// Stand-in for the Flutter engine's method channels (io.flutter.plugin.common), which no
// registry serves. It carries no message encoding: arguments and replies pass as objects, and
// the messenger is also the Dart side of every channel.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/** Joins the app's channels to the Dart side by channel name. */
class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener for what the app sends with [MethodChannel.invokeMethod]. */
    @Volatile var dartListener: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun toDart(channel: String, method: String, arguments: Any?) {
        dartListener?.invoke(channel, method, arguments)
    }

    /** A call from the Dart side; with no handler on [channel] it is not implemented. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The reply that the Dart side gets back. */
    class Reply : MethodChannel.Result {
        @Volatile var value: Any? = null; private set
        @Volatile var errorCode: String? = null; private set
        @Volatile var errorMessage: String? = null; private set
        @Volatile var notImplemented = false; private set

        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }
        override fun notImplemented() { notImplemented = true }

        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> value.toString()
        }
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, method, arguments)

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
