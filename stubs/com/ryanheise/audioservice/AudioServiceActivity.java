// Stand-in for audio_service's AudioServiceActivity: the FlutterActivity that the host activity extends.
package com.ryanheise.audioservice;

import io.flutter.embedding.android.FlutterActivity;

public class AudioServiceActivity extends FlutterActivity {
}
