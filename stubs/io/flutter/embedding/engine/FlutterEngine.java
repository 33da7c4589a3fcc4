// Stand-in for Flutter's FlutterEngine: the Flutter UI is not part of this project. It only hands
// out the Dart executor whose messenger carries the app's channels.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Takes no Context, unlike Flutter's, whose constructors all need one.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
