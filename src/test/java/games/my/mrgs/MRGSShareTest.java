/*
 * Robolectric tests of the share flow, from MRGSShareOptions to the result reported back to the
 * game. Each case calls share, which hands the options to MRGSApplication and appends every
 * reported result or error to this instance's lists. shareThroughProxy then checks that the share
 * started MRGSShareActivityProxy, builds that activity from the captured intent, and returns its
 * shadow. sharedIntent reads the chooser that the proxy launched and unwraps the intent offered to
 * other apps. JUnit builds a new instance for each case, so each case sees only its own callbacks.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;

import games.my.mrgs.internal.MRGSShareActivityProxy;
import games.my.mrgs.internal.MRGSShareBroadcastReceiver;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** In name order: the FileProvider's authority is looked up once per process. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MRGSShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by share's callback; cases read them after idling the main looper so that any
     * posted callback has run.
     */
    private final List<MRGSShareResult> results = new ArrayList<>();
    private final List<MRGSError> errors = new ArrayList<>();

    @Before
    public void start() {
        MRGService.getInstance().setHost("http://127.0.0.1:9");
        // Starts the SDK before each case, with setHost applied first so that the start uses that
        // host.
        MRGService.service(app, "1234", "app-secret");
    }

    private void share(MRGSShareOptions options) {
        // Result and error are checked separately, so a callback carrying both would add to both
        // lists.
        MRGSApplication.getInstance().share(options, (result, error) -> {
            if (result != null) {
                results.add(result);
            }
            if (error != null) {
                errors.add(error);
            }
        });
    }

    /** Shares, opens the proxy that the share started, and answers the chooser's intent. */
    private ShadowActivity shareThroughProxy(MRGSShareOptions options) {
        share(options);
        // Taking the next started activity removes it from the application's queue, so only the
        // share's own start is seen here.
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(MRGSShareActivityProxy.class.getName(), proxyIntent.getComponent().getClassName());
        // setup drives the activity through creation and resume, which is when the proxy launches
        // the chooser for a result.
        Activity proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, proxyIntent).setup().get();
        return shadowOf(proxy);
    }

    private static Intent sharedIntent(ShadowActivity proxy) {
        // Peeking leaves the chooser in the queue; callers that go on to deliver a result take it
        // with getNextStartedActivityForResult instead.
        Intent chooser = proxy.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as EXTRA_INTENT, which is what the assertions
        // inspect.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void a_filesWithoutAFileProviderEndInAnError() {
        // Clearing the package's provider entries means no FileProvider can be found; the a_
        // prefix makes this case run first, before any case has led to the authority being looked
        // up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).providers = null;
        // The file is never written, so the error comes from the provider check and not from
        // reading the file.
        share(new MRGSShareOptions().addFile(new File(app.getFilesDir(), "a.png").getPath()));
        assertEquals(2, errors.get(0).getErrorCode());
        // No activity was started, so the error is reported before the proxy is launched.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyOptionsEndInAnError() {
        // A title alone gives nothing to share: exactly one error and no result.
        share(new MRGSShareOptions().setTitle("Only a title"));
        assertEquals(1, errors.size());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aTextIsSharedAsPlainText() {
        // With text and no files the share is a single ACTION_SEND of text/plain; the one
        // recipient arrives in an EXTRA_EMAIL string array.
        Intent shared = sharedIntent(shareThroughProxy(new MRGSShareOptions()
                .setTitle("Tell a friend").setSubject("My score").setText("I scored 100")
                .addEmailRecipient("friend@example.org")));
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("I scored 100", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My score", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("friend@example.org", shared.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void twoFilesAreSharedAsContentUrisWithReadPermission() throws Exception {
        MRGSShareOptions options = new MRGSShareOptions().setText("Screenshots");
        for (String name : new String[]{"first.png", "second.png"}) {
            File file = new File(app.getFilesDir(), name);
            // One byte is written so that each file exists under filesDir before it is added.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(1);
            }
            options.addFile(file.getPath());
        }
        Intent shared = sharedIntent(shareThroughProxy(options));
        // Two files make it ACTION_SEND_MULTIPLE, and the PNG extension gives the image/png type.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("image/png", shared.getType());
        ArrayList<Uri> uris = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // Each file under filesDir maps to a content URI below the shared path of the host's
        // fileprovider authority, in the order added.
        assertEquals(Uri.parse("content://games.my.mrgs.host.fileprovider/shared/first.png"), uris.get(0));
        assertEquals(Uri.parse("content://games.my.mrgs.host.fileprovider/shared/second.png"), uris.get(1));
        // The read grant lets the receiving app open those content URIs.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aChosenAppIsReportedAsShared() throws Exception {
        ShadowActivity proxy = shareThroughProxy(new MRGSShareOptions().setText("hello"));
        Intent chooser = proxy.getNextStartedActivityForResult().intent;
        // The chooser sends its result sender with the chosen component filled in.
        IntentSender sender = chooser.getParcelableExtra(
                "android.intent.extra.CHOOSER_RESULT_INTENT_SENDER", IntentSender.class);
        // Firing the chooser's result sender with EXTRA_CHOSEN_COMPONENT plays the part of the
        // system reporting which app was picked; idling the main looper then delivers that
        // broadcast.
        sender.sendIntent(app, 0, new Intent()
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("org.mail", "org.mail.Compose")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser result comes back as canceled anyway, yet the status is SHARED, so the
        // broadcast choice decides the outcome and the target is written as package/class.
        proxy.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(MRGSShareResult.Status.SHARED, results.get(0).getStatus());
        assertEquals("org.mail/org.mail.Compose", results.get(0).getTargetApp());
    }

    @Test
    public void aChooserClosedWithoutAChoiceIsReportedOnce() {
        ShadowActivity proxy = shareThroughProxy(new MRGSShareOptions().setText("hello"));
        Intent chooser = proxy.getNextStartedActivityForResult().intent;
        // Two canceled results and a broadcast without a chosen component still produce a single
        // CANCELED result with no target app.
        proxy.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        proxy.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        new MRGSShareBroadcastReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(MRGSShareResult.Status.CANCELED, results.get(0).getStatus());
        assertNull(results.get(0).getTargetApp());
    }
}
