// Stand-in for the Flutter engine's activity API: the members this plugin calls, no more.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/** What the engine hands a plugin for the activity that shows the Flutter app. */
class ActivityPluginBinding(val activity: Activity)
