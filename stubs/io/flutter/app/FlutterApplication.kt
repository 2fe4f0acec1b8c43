// Stand-in for the Flutter embedding's FlutterApplication (io.flutter.app): a plain Application.
package io.flutter.app

import android.app.Application

/**
 * Starts no Flutter loader on create, unlike Flutter's, which does.
 */
open class FlutterApplication : Application()
