// Stand-in for the Flutter engine's Dart executor, which no registry serves: it runs no Dart
// and only hands out the engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor(val binaryMessenger: BinaryMessenger)
