// Stand-in for the platform's kd.bplat.scmc.report.core.ReportDataCtx: the state of one report query, shared by its callbacks.
package kd.bplat.scmc.report.core;

import java.util.List;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.algox.LocalJob;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataCtx {
    private static final Log LOG = LogFactory.getLog(ReportDataCtx.class);

    private final ReportConf reportConf;
    private final ReportQueryParam queryParam;
    private final JobSession job = new LocalJob();
    private Set<String> showKeyCols;
    private final Set<String> showQtyCols;
    private List<QFilter> fixedFs;
    private boolean showBlockEntity = true;
    private List<?> groupPlans;

    public ReportDataCtx(ReportConf reportConf, ReportQueryParam queryParam, Set<String> showKeyCols,
                         Set<String> showQtyCols) {
        this.reportConf = reportConf;
        this.queryParam = queryParam;
        this.showKeyCols = showKeyCols;
        this.showQtyCols = showQtyCols;
    }

    /** A custom param of the query (ReportQueryParam.getCustomParam()). */
    public Object getParam(String key) {
        return queryParam.getCustomParam().get(key);
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    /** The job the query's DataSetX belong to. */
    public JobSession getCurrentJob() {
        return job;
    }

    /** The shown key columns: the same mutable set on every call. */
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    /** The filters every source block is queried with (null until set). */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    /** Kept only: the stand-in adds no column naming the source block. */
    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }

    /** Kept only: the stand-in groups by the shown key columns and adds no plan rows. */
    public void setGroupPlans(List<?> groupPlans) {
        this.groupPlans = groupPlans;
    }

    public void logInfo(String message) {
        LOG.info(message);
    }
}
