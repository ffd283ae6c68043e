// Stand-in for the Flutter engine: a decoded call from the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
