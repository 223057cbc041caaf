// Stand-in host: the operation log behind ServiceFactory.getService(ILogService.class).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.log.api.ILogService;

/** Keeps every log entry of the process, in order. */
public final class HostLogService implements ILogService {
    public static final HostLogService INSTANCE = new HostLogService();

    private final List<Map<String, Object>> entries = Collections.synchronizedList(new ArrayList<>());

    private HostLogService() {
    }

    @Override
    public void addLog(Map<String, Object> entry) {
        entries.add(new LinkedHashMap<>(entry));
    }

    /** A copy of all entries so far. */
    public static List<Map<String, Object>> entries() {
        synchronized (INSTANCE.entries) {
            return new ArrayList<>(INSTANCE.entries);
        }
    }

    public static int size() {
        return INSTANCE.entries.size();
    }

    public static void clear() {
        INSTANCE.entries.clear();
    }
}
