/*
 * Opens the system share chooser from a short-lived activity and reports the chooser's result code
 * to a ResultReceiver. start packs the share options and receiver into one Bundle and launches
 * this activity in a new task. onCreate unpacks them, builds the share intent and opens the
 * chooser. onActivityResult forwards the result code and finishes the activity.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.internal.utils.ShareUtils;

public class MRGSShareActivityProxy extends Activity {

    /**
     * Identifies the chooser's result in onActivityResult; results with other request codes are
     * ignored.
     */
    private static final int REQUEST_CODE = 4342;

    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_OPTIONS = "options";
    private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";

    private ResultReceiver resultReceiver;

    public static void start(Context context, MRGSShareOptions options, ResultReceiver resultReceiver) {
        final Bundle data = new Bundle();
        data.putParcelable(EXTRA_OPTIONS, options);
        data.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);

        final Intent intent = new Intent(context, MRGSShareActivityProxy.class);
        intent.putExtra(EXTRA_DATA, data);
        // Lets start launch the activity from a non-activity Context, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle data = getIntent().getBundleExtra(EXTRA_DATA);
        // Missing data or options finish the activity without notifying the receiver.
        if (null == data) {
            MRGSLog.error("MRGSShareActivityProxy data cannot be null.");
            finish();
            return;
        }

        final MRGSShareOptions options = data.getParcelable(EXTRA_OPTIONS);
        if (null == options) {
            MRGSLog.error("MRGSShareActivityProxy share options cannot be null.");
            finish();
            return;
        }

        resultReceiver = data.getParcelable(EXTRA_RESULT_RECEIVER);

        // Show picker activity
        try {
            final Intent intent = ShareUtils.CreateShareIntent(this, options);
            // The IntentSender passed to createChooser is invoked when the user picks a target.
            final IntentSender sender = MRGSShareBroadcastReceiver.newIntentSender(this);

            Intent intentPicker = Intent.createChooser(intent,
                    options.getTitle(), sender);

            startActivityForResult(intentPicker, REQUEST_CODE);
        } catch (Exception error) {
            MRGSLog.error("MRGSShareActivityProxy, share failed, cause: " + error);
            // Reuses the result path, so the receiver still gets RESULT_CANCELED and the activity
            // finishes.
            onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQUEST_CODE) {
            return;
        }

        MRGSLog.d("MRGSShareActivityProxy, share result: " + resultCode);

        // The result code is sent before finishing; a null receiver only skips the send.
        if (null != resultReceiver) {
            resultReceiver.send(resultCode, null);
        }

        if (!isFinishing()) {
            finish();
        }
    }

}
