/*
 * Declares an Android activity that hosts the Flutter app, adding nothing to FlutterActivity.
 */
package com.solnera.gas_safe

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
