// Stand-in for the Sentry SDK's scope (its name in the code is the obfuscated `u2_2`): it keeps
// the tags it is given in memory, where a test can read them, and sends nothing. x(key, value) is
// setTag, as SentryConfig calls it.
package io.sentry;

import java.util.LinkedHashMap;
import java.util.Map;

public class u2_2 {
    private final Map<String, String> tags = new LinkedHashMap<>();

    public synchronized void x(String key, String value) {
        tags.put(key, value);
    }

    public synchronized Map<String, String> getTags() {
        return new LinkedHashMap<>(tags);
    }
}
