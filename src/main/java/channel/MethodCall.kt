package channel

// A call from the Dart side: the name of the method it asks for.
class MethodCall(@JvmField val method: String)
