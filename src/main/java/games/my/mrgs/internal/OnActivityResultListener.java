/*
 * Callback that MRGServiceImpl calls with each forwarded activity result.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
