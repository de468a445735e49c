/*
 * Host activity that adds the app's plugins to the engine when it is configured and disposes of
 * the music mixer when the engine is cleaned up.
 */
package com.cyrafen.app

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.welrevia.vap.VapPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var musicMixer: MusicMixerPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The app's Flutter plugins, as Flutter's generated registrant adds them.
        flutterEngine.plugins.add(FlutterWebRTCPlugin())
        flutterEngine.plugins.add(VapPlugin())

        AudioRoutePlugin(this).register(flutterEngine)
        // The mixer is kept in a field so that cleanUpFlutterEngine can dispose of it.
        musicMixer = MusicMixerPlugin(this).also {
            it.register(flutterEngine)
            it.setEngine(flutterEngine)
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // FlutterActivity destroys the engine only after this hook returns, so the mixer is
        // disposed first.
        musicMixer?.dispose()
        musicMixer = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
