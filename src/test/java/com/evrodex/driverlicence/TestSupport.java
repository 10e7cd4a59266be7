package com.evrodex.driverlicence;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** Clears the statics that outlive one test in a Robolectric sandbox. */
final class TestSupport {
    static void resetStatics() throws Exception {
        Field db = DBHelper.class.getDeclaredField("dbInstance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((DBHelper) db.get(null)).close();
        }
        db.set(null, null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
