// Stand-in for the Flutter engine's method channels: the members this plugin calls, and a
// messenger through which the engine's side (the example, the tests) delivers the app's calls.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

/** Hands each call to the handler set on the channel of that name; with none, no answer. */
class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Only success exists in this stub, while Flutter's Result also has error and notImplemented.
     */
    fun interface Result {
        fun success(result: Any?)
    }
}
