// Stand-in for the Flutter embedding's ActivityPluginBinding: the activity the engine is attached to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Only the activity is kept; Flutter's binding also offers its lifecycle and result and permission
 * listeners.
 */
class ActivityPluginBinding(val activity: Activity)
