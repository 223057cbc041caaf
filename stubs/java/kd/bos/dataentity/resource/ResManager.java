// Stand-in for the platform's kd.bos.dataentity.resource.ResManager.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        // The resourceKey and project are ignored and the given text is returned, whereas the
        // platform looks up a translated text.
        return args != null && args.length > 0 ? MessageFormat.format(text, args) : text;
    }

    public static String LoadKDString(String text, String project) {
        return text;
    }
}
