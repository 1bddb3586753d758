package hybrid;

import java.util.ArrayList;
import java.util.HashMap;

/** The page settings that MainActivity reads. */
public final class HybridConfig {

    /** Scripts run in the page, again on every progress and resource event. */
    public static final ArrayList<String> scripts = new ArrayList<>();

    /** Request-path fragment to the name of the asset file that answers it. */
    public static final HashMap<String, String> assetPaths = new HashMap<>();

    static {
        // This runs many times on each page, so it must give the same result when repeated.
        scripts.add("window.isHybridApp = true;");
        // Tests add and remove keys at run time, so this map is shared and mutable.
        assetPaths.put("/hybrid/bridge.js", "bridge.js");
    }
}
