// Stand-in for Flutter's embedding (io.flutter.plugin.common.PluginRegistry), not Flutter's code.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
