package com.dev.app.hala.turq;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a screen other arrays than its resources hold, for tests whose playlist lists a remote
 * file, a stream or a feed at a test server's URL. Use with @Config(shadows = TestArrays.class);
 * arrays not put here come from the resources. A test that puts arrays calls reset() when done.
 */
@Implements(Resources.class)
public class TestArrays {

    private static final Map<Integer, String[]> arrays = new HashMap<>();

    @RealObject
    private Resources realResources;

    static void put(int id, String... values) {
        arrays.put(id, values);
    }

    /** Gives the screen's array named by its name and the suffix, e.g. "_track_files", these values. */
    static void put(Screens.Screen screen, String suffix, String... values) {
        put(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(screen.name + suffix, "array", "com.dev.app.hala.turq"), values);
    }

    static void reset() {
        arrays.clear();
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] values = arrays.get(id);
        return values != null ? values.clone() : reflector(ResourcesReflector.class, realResources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
