// Stand-in for the Flutter engine's FlutterActivity, which no registry here serves: a plain
// Activity so that MainActivity starts. It runs no engine, Dart code or plugins.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
