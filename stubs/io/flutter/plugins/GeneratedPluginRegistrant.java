// Stand-in for the file that Flutter's tool generates from the app's plugin list, which no registry
// serves. The app names no plugin, so it registers none.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterActivity activity) {
    }
}
