/*
 * Builds the IntentSender that Android's share chooser fires once a target app is picked, and
 * receives that broadcast to report the pick. The IntentSender from newIntentSender goes to the
 * chooser, and onReceive turns the chosen component into a SHARED result for the static listener,
 * which must be set first and is cleared after one callback.
 */
package games.my.mrgs.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

public class MRGSShareBroadcastReceiver extends BroadcastReceiver {

    private static final int REQUEST_CODE = 5743;

    /**
     * Static, so it is shared between whoever starts the share and the receiver instance Android
     * creates.
     */
    static BiConsumer<MRGSShareResult, MRGSError> shareResultListener;

    public static IntentSender newIntentSender(Context context) {
        Intent intent = new Intent(context, MRGSShareBroadcastReceiver.class);
        intent.setAction(Intent.ACTION_SEND);
        // Only the last setAction takes effect, so the broadcast carries ACTION_SEND_MULTIPLE.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
        // FLAG_MUTABLE (allowed for this explicit intent) lets the chooser fill in the chosen
        // component; newer Android versions reject PendingIntents without a mutability flag.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        REQUEST_CODE,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives after a result was already delivered finds null here and is
        // only logged.
        if (shareResultListener == null) {
            MRGSLog.d("MRGSShareBroadcastReceiver, shareResultListener is null.");
            return;
        }

        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

        // Gives "package/class"; if the extra is absent, the result carries a null target app.
        String targetApp = chosen != null ? chosen.flattenToString() : null;
        MRGSLog.d("MRGSShareBroadcastReceiver, target app result: " + targetApp);
        shareResultListener.accept(new ShareResultImpl(MRGSShareResult.Status.SHARED, targetApp), null);
        // Clearing makes each registered listener receive at most one result.
        shareResultListener = null;
    }
}
