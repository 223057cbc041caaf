// Stand-in for the platform's kd.bplat.scmc.report.core.ReportDataHandle: reads a form's report configuration and runs its query.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.FormDefinition;
import kd.bos.host.ReportConfQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * A definition's "reportConf": {"handler": class, "keyCols": [col, ...], "qtyCols": {col: type, ...},
 * "blocks": [{"entity": entity, "cols": {col: path, ...}}]}. A query runs one handler instance:
 * setupCtx, modifyBlocks, each block queried (the shown key columns and every quantity column, as
 * the transforms may read any of them; the fixed filters) and unioned, transFormAfterUnion,
 * beforeGroupData, grouping by the shown key columns summing the shown quantity columns,
 * transFormAfterGroup, beforeAddSumRow, transFormAfterAddSumRow, the DataSet, transformResult,
 * and buildShowColumn for the columns.
 */
public class ReportDataHandle implements ReportConfQuery {

    /** The form's report configuration, null when its definition has none. */
    public static ReportConf loadReportConf(String formId) {
        return conf(FormDefinition.load(formId).reportConf());
    }

    private static ReportConf conf(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        JSONObject conf = new JSONObject(json);
        List<BigTableColConf> keyCols = new ArrayList<>();
        conf.getJSONArray("keyCols").forEach(c -> keyCols.add(new BigTableColConf((String) c)));
        Map<String, String> qtyCols = new LinkedHashMap<>();
        conf.getJSONObject("qtyCols").forEach((c, type) -> qtyCols.put(c, (String) type));
        List<SrcBlockConf> blocks = new ArrayList<>();
        JSONArray blockArray = conf.getJSONArray("blocks");
        for (int i = 0; i < blockArray.size(); i++) {
            JSONObject b = blockArray.getJSONObject(i);
            Map<String, String> cols = new LinkedHashMap<>();
            b.getJSONObject("cols").forEach((c, path) -> cols.put(c, (String) path));
            blocks.add(new SrcBlockConf(b.getString("entity"), cols));
        }
        return new ReportConf(conf.getString("handler"), keyCols, qtyCols, blocks);
    }

    @Override
    public Result query(FormDefinition definition, ReportQueryParam param) throws Throwable {
        ReportConf conf = conf(definition.reportConf());
        IReportDataHandle handler = (IReportDataHandle) Class.forName(conf.getHandler()).getDeclaredConstructor().newInstance();
        List<String> keyCols = conf.getBigTableColConf().stream().map(BigTableColConf::getCol).toList();
        ReportDataCtx ctx = new ReportDataCtx(conf, param, shown(definition, param, "showkeycols", keyCols),
                shown(definition, param, "showqtycols", conf.getQtyCols().keySet()));
        handler.setupCtx(ctx);
        List<SrcBlockConf> blocks = new ArrayList<>(conf.getBlocks());
        handler.modifyBlocks(blocks, ctx);
        DataSetX data = null;
        for (SrcBlockConf block : blocks) {
            DataSetX x = ctx.getCurrentJob().fromInput(new DataSetInput(queryBlock(block, keyCols, conf, ctx)));
            data = data == null ? x : data.union(x);
        }
        data = transform(data, handler::transFormAfterUnion, ctx);
        handler.beforeGroupData(ctx);
        data = group(data, ctx);
        data = transform(data, handler::transFormAfterGroup, ctx);
        handler.beforeAddSumRow(ctx);
        data = transform(data, handler::transFormAfterAddSumRow, ctx);
        DataSet result = data.toDataSet();
        List<IDataTransform> resultSteps = new ArrayList<>();
        handler.transformResult(resultSteps, ctx);
        for (IDataTransform step : resultSteps) {
            result = step.doTransform(result);
        }
        return new Result(result, handler.buildShowColumn(columns(definition, keyCols, conf, ctx, result.getRowMeta()), ctx));
    }

    /** The form's "a,b," field when it has one, else every configured column; in configured order. */
    private static Set<String> shown(FormDefinition definition, ReportQueryParam param, String field, Iterable<String> all) {
        Set<String> out = new LinkedHashSet<>();
        if (definition.field(field) == null) {
            all.forEach(out::add);
            return out;
        }
        Object value = param.getFilter().getValue(field);
        List<String> chosen = Arrays.asList(value == null ? new String[0] : value.toString().split(","));
        all.forEach(c -> {
            if (chosen.contains(c)) {
                out.add(c);
            }
        });
        return out;
    }

    /** The shown key columns (configured ones first), then the (shown) quantity columns, in order. */
    private static List<String> cols(List<String> keyCols, ReportConf conf, ReportDataCtx ctx, boolean allQty) {
        Set<String> out = new LinkedHashSet<>();
        keyCols.stream().filter(ctx.getShowKeyCols()::contains).forEach(out::add);
        out.addAll(ctx.getShowKeyCols());
        conf.getQtyCols().keySet().stream().filter(c -> allQty || ctx.getShowQtyCols().contains(c)).forEach(out::add);
        return new ArrayList<>(out);
    }

    /**
     * The block's rows: each column read from its path (null when the block lacks it), kept when
     * every fixed filter holds. A filter property naming a block column reads that column's path; any
     * other property is read from the block's entity as written.
     */
    private static DataSet queryBlock(SrcBlockConf block, List<String> keyCols, ReportConf conf, ReportDataCtx ctx) {
        List<String> cols = cols(keyCols, conf, ctx, true);
        List<String> select = new ArrayList<>();
        for (String col : cols) {
            String path = block.getCols().get(col);
            select.add((path == null ? "null" : path) + " as " + col);
        }
        List<QFilter> filters = ctx.getFixedFs() == null ? List.of() : ctx.getFixedFs();
        Map<String, String> filterAliases = new LinkedHashMap<>();
        for (QFilter f : filters) {
            for (String p : f.paths()) {
                if (!filterAliases.containsKey(p)) {
                    String alias = "blockfilter" + filterAliases.size();
                    filterAliases.put(p, alias);
                    select.add(block.getCols().getOrDefault(p, p) + " as " + alias);
                }
            }
        }
        DataSet ds = QueryServiceHelper.queryDataSet("reportBlock", block.getEntity(), String.join(",", select), null, null);
        RowMeta meta = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            if (filters.stream().allMatch(f -> f.test(p -> row.get(filterAliases.get(p))))) {
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return new MemDataSet(meta, rows).removeFields(filterAliases.values().toArray(new String[0]));
    }

    private static DataSetX transform(DataSetX data, BiConsumer<List<IDataXTransform>, ReportDataCtx> callback,
                                      ReportDataCtx ctx) {
        List<IDataXTransform> steps = new ArrayList<>();
        callback.accept(steps, ctx);
        for (IDataXTransform step : steps) {
            data = step.doTransform(data);
        }
        return data;
    }

    /** One row per value of the shown key columns, summing the shown quantity columns. */
    private static DataSetX group(DataSetX data, ReportDataCtx ctx) {
        RowMeta meta = data.getRowMeta();
        String[] keys = ctx.getShowKeyCols().stream().filter(c -> meta.getFieldIndex(c, false) >= 0).toArray(String[]::new);
        GroupbyDataSet grouped = data.toDataSet().groupBy(keys);
        for (String qty : ctx.getShowQtyCols()) {
            if (meta.getFieldIndex(qty, false) >= 0) {
                grouped = grouped.sum(qty);
            }
        }
        return ctx.getCurrentJob().fromInput(new DataSetInput(grouped.finish()));
    }

    /**
     * A column per shown column of the result: key columns first (type and caption from the
     * definition's column, else text), then quantity columns with their configured type, then the
     * definition's columns that are not configured ones (fields a transform adds).
     */
    private static List<AbstractReportColumn> columns(FormDefinition definition, List<String> keyCols, ReportConf conf,
                                                      ReportDataCtx ctx, RowMeta meta) {
        List<AbstractReportColumn> out = new ArrayList<>();
        List<String> shown = cols(keyCols, conf, ctx, false);
        definition.columns().stream().map(FormDefinition.Column::key)
                .filter(k -> !keyCols.contains(k) && !conf.getQtyCols().containsKey(k)).forEach(shown::add);
        for (String col : shown) {
            if (meta.getFieldIndex(col, false) < 0) {
                continue;
            }
            FormDefinition.Column def = definition.column(col);
            ReportColumn c = new ReportColumn();
            c.setFieldKey(col);
            String type = conf.getQtyCols().get(col);
            c.setFieldType(type != null ? type : def != null && def.type() != null ? def.type() : "text");
            c.setCaption(new LocaleString(def != null && def.caption() != null ? def.caption() : col));
            out.add(c);
        }
        return out;
    }
}
