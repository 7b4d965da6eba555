// Stand-in for the Sentry SDK's scope: it keeps the tags it is given in memory, where a test can
// read them, and sends nothing.
package io.sentry;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scope implements IScope {
    private final Map<String, String> tags = new LinkedHashMap<>();

    @Override
    public synchronized void setTag(String key, String value) {
        tags.put(key, value);
    }

    public synchronized Map<String, String> getTags() {
        return new LinkedHashMap<>(tags);
    }
}
