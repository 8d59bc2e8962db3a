/*
 * A Robolectric shadow of Resources whose getStringArray returns a copy of any array registered
 * with put and otherwise falls through to the real method. The map is static, so entries stay
 * until reset clears them.
 */
package com.miritix.petertosh;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow of Resources that replaces chosen string arrays, so a screen's track arrays can name
 * URLs on the test's own server. Use with {@code @Config(shadows = TestArrays.class)}; the arrays are
 * cleared after each test.
 */
@Implements(Resources.class)
public class TestArrays extends ShadowResources {
    /**
     * Keyed by resource id.
     */
    private static final Map<Integer, String[]> arrays = new HashMap<>();

    @RealObject
    private Resources resources;

    /**
     * Stores the caller's array itself; copies are made only on read.
     */
    static void put(int arrayRes, String... values) {
        arrays.put(arrayRes, values);
    }

    @Resetter
    public static void reset() {
        arrays.clear();
        ShadowResources.reset();
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] values = arrays.get(id);
        // The stored array is cloned so a caller that changes its result cannot alter later reads.
        // Unregistered ids go through @Direct to the real method, which avoids calling this shadow
        // again.
        return values != null ? values.clone() : reflector(ResourcesReflector.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
