// Stand-in for Flutter's method call: method is the method's name.
package io.flutter.plugin.common

class MethodCall(val method: String)
