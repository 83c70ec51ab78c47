package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elrozo.virtual.client.hook.GameTool.ToolCore;

import games.my.mrgs.MRGSApplication;
import com.my.tracker.MyTracker;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSShareActivityProxy;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.my.tracker.MRGSMyTracker;
import games.my.mrgs.my.tracker.MRGSMyTrackerParams;
import games.my.mrgs.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import standin.MRGSServerStandIn;

/**
 * A game's side of the SDK, run under Robolectric as the host app: it starts the server
 * stand-in, points the SDK at it, starts the SDK and uses its public calls, printing what comes
 * back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static final String APP_ID = "1234";
    private static final String APP_SECRET = "example-app-secret";
    private static final List<String> PRINTED = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        try (MRGSServerStandIn server = new MRGSServerStandIn(APP_SECRET)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MRGService.getInstance().setHost(server.getHost());
            server.setCountry("127.0.0.1", "FR");

            MRGServiceParams params = MRGServiceParams.init(APP_ID, APP_SECRET, MRGSPlatform.ANDROID);
            params.setDebuggable(true);
            List<MRGSModuleParams> modules = new ArrayList<>();
            modules.add(MRGSMyTrackerParams.init("55555"));
            MRGService.service(activity, params, modules,
                    serverData -> print("server data: " + serverData));

            MRGSUsers.getInstance().setUserId("player-42");
            MRGSMyTracker.getInstance().trackEvent("level_up", Collections.singletonMap("level", "10"));
            MRGSMyTracker.getInstance().trackLoginEvent();
            MRGSMyTracker.getInstance().trackPurchaseEvent("{\"productId\":\"gold_100\"}",
                    "{\"productId\":\"gold_100\",\"orderId\":\"order-1\"}", "signature");
            print("MyTracker got: " + MyTracker.getTracked());
            MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false)
                    .setTransactionId("order-1").setProductSku("gold_100").setPrice(1.99, "en_US"));
            MRGService.mmCookieSend(new String[]{"session=abc"});
            MRGService.getInstance().checkIntegration(result -> print("integration check:\n" + result));

            MRGSDevice.getInstance().getSendDictionary(dictionary -> print("send dictionary: " + dictionary));
            MRGSDevice.getInstance().getAdvertisingId(activity, new MRGSDevice.AdvertisingIdCallback() {
                @Override
                public void onSuccess(String advertisingId) {
                    print("advertising id: " + advertisingId);
                }

                @Override
                public void onFailure(Exception exception) {
                    print("advertising id: none (" + exception + ")");
                }
            });
            MRGSDevice.getInstance().getGeoIpInfo((info, error) -> print("geo-IP info: " + (info != null ? info : error)));

            MRGSShareOptions share = new MRGSShareOptions().setTitle("Share").setText("I reached level 10!");
            for (String name : new String[]{"screenshot-1.png", "screenshot-2.png"}) {
                File file = new File(activity.getFilesDir(), name);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(new byte[]{1, 2, 3});
                }
                share.addFile(file.getPath());
            }
            MRGSApplication.getInstance().share(share, (result, error) -> print("share: " + (result != null ? result : error)));
            Intent proxyIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
            ShadowActivity proxy = shadowOf(Robolectric.buildActivity(MRGSShareActivityProxy.class, proxyIntent).setup().get());
            Intent chooser = proxy.getNextStartedActivityForResult().intent;
            Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            print("share chooser shows: " + shared.getAction() + " " + shared.getType() + " "
                    + shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class) + " " + shared.getStringExtra(Intent.EXTRA_TEXT));
            proxy.receiveResult(chooser, Activity.RESULT_CANCELED, null);

            ToolCore.get().startup(activity);
            ToolCore.get().startup(activity);
            print("hook setModify: " + ToolCore.get().setModify("libil2cpp.so", "0xCC9020", new String[]{"0x01", "0x10", "0x49", "0xE2"}));

            for (String action : new String[]{"registerDevice", "userLogin", "BankCheckReceipt", "mmCookie", "checkIntegration"}) {
                server.await(action, 30000);
            }
            Sdk.waitFor(() -> Stream.of("integration check", "geo-IP info", "share: ").allMatch(
                    start -> PRINTED.stream().anyMatch(line -> line.startsWith(start))), 30000);
            for (MRGSServerStandIn.Request request : server.getRequests()) {
                if (!"LogToServer".equals(request.action)) {
                    print("server got: " + request.action + " " + request.post.keySet());
                }
            }
            print("server time: " + MRGService.getInstance().getServerTime());
        }
    }

    private static void print(String line) {
        PRINTED.add(line);
        System.out.println("[example] " + line);
    }
}
