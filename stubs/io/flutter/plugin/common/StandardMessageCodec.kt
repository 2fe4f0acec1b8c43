// Stand-in for Flutter's StandardMessageCodec: only its shared instance, handed to view factories.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
