/*
 * Callbacks for file load, file save and email steps, each given an outcome and a path.
 */
package com.draverel.RMU1ERconfig;

import android.net.Uri;

interface ConfigurationCallbackInterface {
    void onFileLoaded(ConfigurationCallbackErrors errors, String path, byte[] data);
    void onFileSaved(ConfigurationCallbackErrors errors, String path);
    void onSendEmail(ConfigurationCallbackErrors errors, String path, Uri csvUri);
}
