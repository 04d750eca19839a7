// Stand-in for the car unit's notification server interface (another program); no server is written.
package com.melnetor.core.aidl;

import android.net.Uri;
import android.graphics.Bitmap;

interface MelneTorNotificationServerInterface {
    void notify(String pkg, int id, in Uri uri, in Bitmap icon);
}
