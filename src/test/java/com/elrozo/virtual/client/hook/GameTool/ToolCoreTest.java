/*
 * Runs ToolCore's startup and setModify on a Robolectric activity. A first startup records the
 * firstGame flag and loads nothing; a later startup loads the library that setModify calls into.
 */
package com.elrozo.virtual.client.hook.GameTool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In name order: the library is loaded once per process, so the first run's test comes first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolCoreTest {

    private static final String[] VALUES = {"0x01", "0x10", "0x49", "0xE2"};

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void a_firstRunStoresTheFlagAndLoadsNothing() {
        ToolCore.get().startup(activity);

        // firstGame is read with a default of true, so false shows that the first startup wrote
        // it.
        assertFalse(activity.getSharedPreferences("isFirst", Context.MODE_PRIVATE).getBoolean("firstGame", true));
        // Without the loaded library, the native call fails with UnsatisfiedLinkError.
        assertThrows(UnsatisfiedLinkError.class, () -> ToolCore.get().setModify("libil2cpp.so", "0xCC9020", VALUES));
    }

    @Test
    public void a_missingArgumentsAreRefusedBeforeTheLibrary() {
        // Empty or null arguments give false without reaching the library, so this passes whether
        // or not the library is loaded.
        assertFalse(ToolCore.get().setModify("", "0xCC9020", VALUES));
        assertFalse(ToolCore.get().setModify("libil2cpp.so", "", VALUES));
        assertFalse(ToolCore.get().setModify("libil2cpp.so", "0xCC9020", null));
    }

    @Test
    public void b_laterRunLoadsTheLibraryAndSetModifyReachesIt() {
        // Robolectric gives each test fresh preferences, so this first call is again a first run
        // and only the second call loads the library.
        ToolCore.get().startup(activity);
        ToolCore.get().startup(activity);

        assertTrue(ToolCore.get().setModify("libil2cpp.so", "0xCC9020", VALUES));
        // A value that isn't hex gives false even with the library loaded.
        assertFalse(ToolCore.get().setModify("libil2cpp.so", "0xCC9020", new String[]{"0x01", "zz"}));
    }
}
