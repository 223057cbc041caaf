// Stand-in for the platform's kd.bos.log.api.ILogService.
package kd.bos.log.api;

import java.util.Map;

/** The operation log. */
public interface ILogService {
    /** Adds one entry (keys such as opName, opDescription, bizObjID, orgId, userId). */
    void addLog(Map<String, Object> entry);
}
