// Stand-in for the platform's kd.bos.service.ServiceFactory.
package kd.bos.service;

import kd.bos.host.HostLogService;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    /** ILogService: the stand-in log that keeps every entry (HostLogService); no other service exists. */
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(HostLogService.INSTANCE);
        }
        throw new UnsupportedOperationException("the stand-in has no service " + type.getName());
    }
}
