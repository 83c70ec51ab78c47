package games.my.mrgs.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * An SDK module that the start creates from its params and tells of each activity start.
 */
public abstract class MRGSLifecycleModule {

    /**
     * A false result makes startModules skip the module: it is not kept, not registered in any
     * role and not told of activity starts. moduleJsonMap is always empty from startModules.
     */
    public abstract boolean init(MRGService mrgService, MRGServiceParams mrgServiceParams,
                                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParamsMap,
                                 Map<String, JSONObject> moduleJsonMap);

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getBuild();

    public abstract String getVersionString();

    /**
     * Called from the activity-started callback for every module that initialised.
     */
    public abstract void onStart(Activity activity);
}
