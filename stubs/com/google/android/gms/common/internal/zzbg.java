// Stand-in for Google Play services' obfuscated zzbg helper, which no registry serves: only what Token calls.
package com.google.android.gms.common.internal;

import java.util.ArrayList;
import java.util.List;

public final class zzbg {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static Helper zzx(Object instance) {
        return new Helper(instance);
    }

    public static final class Helper {
        private final Object instance;
        private final List<String> fields = new ArrayList<>();

        private Helper(Object instance) {
            this.instance = instance;
        }

        public Helper zzg(String name, Object value) {
            fields.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            return instance.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
        }
    }
}
