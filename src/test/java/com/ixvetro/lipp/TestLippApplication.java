package com.ixvetro.lipp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Host setting: Robolectric builds the app anew for every test, under this name (Test + the
 * manifest's class), while Parse keeps its static setup for the whole JVM and refuses a second
 * Parse.initialize. Parse's own reset (package-private Parse.destroy) runs first.
 */
public class TestLippApplication extends LippApplication {

    @Override
    public void onCreate() {
        try {
            Class<?> parse = Class.forName("com.parse.Parse");
            // the previous app's command cache, dropped without its onDestroy (it never got a notifier here)
            Field queue = parse.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = parse.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
