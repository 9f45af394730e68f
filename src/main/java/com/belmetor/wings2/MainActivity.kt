/*
 * Hosts the Flutter UI and adds an MsalManager plugin to its engine after the standard
 * configuration.
 */
package com.belmetor.wings2

import com.example.wings.Manager.MsalManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(MsalManager())
    }
}
