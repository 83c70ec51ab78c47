/*
 * The calls the SDK makes on each tracking module that MRGServiceImpl registered as a bridge.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * What a tracking module hears from the SDK.
 */
public interface MobTrackingBridge {
    void onNewMetricEvent(String type, int value, int cost, int who);

    void onNewMetricEvent(int type, int value, int cost, int who);

    void onNewMetricPurchase(String productId, String jsonReceipt, String signature);

    /**
     * MRGSUsersImpl.setUserId calls this on each bridge, with null where the id was cleared.
     */
    void onNewUserId(String newUserId);

    void onBroadcastReceiverResult(Context context, Intent intent);

    void onPurchaseUpdated(int responseCode, List<Object> purchases);
}
