/*
 * Builds the bubble overlay's view and passes taps on its two buttons to the caller's callbacks,
 * which decide what closing and coming to the front mean. Every view that createView returns gets
 * the same two listeners.
 */
package floatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A small window with only the front and close buttons.
 */
class Bubble(private val context: Context, arguments: Map<*,*>, private val onClose: () -> Unit, private val onFront: () -> Unit) {

    fun createView(): View {
        // Inflated with no parent, because the window manager supplies the window's layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.bubble, null)
        // The ?. skips a listener when the layout has no such id, rather than throwing.
        view.findViewById<ImageView>(R.id.close_button)?.setOnClickListener { onClose() }
        view.findViewById<ImageView>(R.id.front_button)?.setOnClickListener { onFront() }
        return view
    }

    /**
     * No method of the channel is the bubble's, so the plugin answers every call.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // False makes the plugin answer every call itself.
        return false
    }
}
