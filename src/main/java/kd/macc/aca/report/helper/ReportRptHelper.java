/*
 * Helpers for building report datasets and reading report settings. groupDeal and
 * groupSumAndMaxDeal group a DataSetX by key columns and chain sum or max aggregations onto it.
 * addBigDecimalFields adds numeric columns that start at zero. The remaining helpers handle column
 * names: they filter registered big-table columns, split and compare comma-separated key lists,
 * add prefixes, and slice an ordered key list at a chosen key. getDefaultfilterScheme reads the
 * filter schemes held by a report view through reflection and picks the default one.
 */
package kd.macc.aca.report.helper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterSchemeService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.tpl.IFilter;

/**
 * 报表帮助类
 */
public class ReportRptHelper {
    private static final Log logger = LogFactory.getLog(ReportRptHelper.class);

    /**
     * @param srcDataSetX
     * @param groupArr
     * @param oper        1 sum 2 max
     * @param operArr
     * @return 对指定字段 进行指定的汇总方式
     */
    public static DataSetX groupDeal(DataSetX srcDataSetX,
                                     String[] groupArr, int oper, String[] operArr) {
        // An empty grouping list is rejected before groupBy is called, so callers must always
        // supply at least one key column.
        if (groupArr.length == 0) {
            throw new KDBizException("group field is null");
        }
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
        // The first column is aggregated on the Grouper, and each later column is chained onto
        // that aggregated result, so every column in operArr is aggregated within the same
        // grouping.
        for (String showQtyCol : operArr) {
            // Only oper equal to 1 selects sum; any other value, not just 2, falls through to max.
            if (oper == 1) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(showQtyCol);
                } else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            } else {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.max(showQtyCol);
                } else {
                    dataDsx = dataDsx.max(showQtyCol);
                }
            }
        }

        // If operArr is empty, no aggregation runs and the source dataset is returned ungrouped.
        if (dataDsx == null) {
            return srcDataSetX;
        }
        return dataDsx;
    }

    /**
     * 按照字段 分组 合计汇总 和 max汇总
     * @param srcDataSetX
     * @param groupArr
     * @param sumArr
     * @param maxArr
     * @return
     */
    public static DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX,
                                              String[] groupArr,
                                              String[] sumArr,
                                              String[] maxArr) {
        if (groupArr.length == 0) {
            throw new KDBizException("group field is null");
        }
        // Sums are chained first and maxima after them, so a column listed in both arrays gets
        // both aggregations on the same grouper.
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);

        // Either array may be null and is then skipped; if both are null or empty, the source
        // dataset comes back ungrouped.
        if (sumArr != null) {
            for (String showQtyCol : sumArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(showQtyCol);
                } else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }
        if (maxArr !=null) {
            for (String showQtyCol : maxArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.max(showQtyCol);
                } else {
                    dataDsx = dataDsx.max(showQtyCol);
                }
            }
        }


        if (dataDsx == null) {
            return srcDataSetX;
        }
        return dataDsx;
    }

    /**
     * 根据判断条件，获取大表数据注册列
     * @param conf
     * @param filter null 的时候 代表不需要过滤 则直接返回
     * @return
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        // The order of the configured columns is kept in the result.
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            // A null filter keeps every configured column; otherwise only columns for which
            // filter.filter returns true are kept.
            if (filter == null) {
                fsCol.add(colConf.getCol());
                continue;
            }
            if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * 字符串 拆成数组 转换成列表 hashset
     * @param selectKey
     * @return
     */
    public static Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        // When StringUtils.isEmpty reports the input as empty, a new empty mutable set is returned
        // instead, so callers can add to the result either way.
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
            // split drops trailing empty pieces but keeps inner and leading ones, so "a,,b" gives
            // ["a","","b"] and the removal leaves {"a","b"}; spaces are not trimmed.
            selectSet.remove(""); //去除多余的key
        } else {
            selectSet = new HashSet<>(10);
        }
        return selectSet;
    }

    /**
     * 两个字符串 集合判断 是否有交集
     * @param sourceKeys
     * @param cKeys
     * @return
     */
    public static boolean containKeys(Set<String> sourceKeys, Collection<String> cKeys) {
        // Stops at the first element of cKeys found in sourceKeys; an empty cKeys always gives
        // false.
        for (String key : cKeys) {
            if (sourceKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 字符串列表前面拼上前缀 返回List
     * @param fields
     * @param keyPre
     * @return
     */
    public static List<String> fieldsAddPreToList(String[] fields, String keyPre) {
        // Element order is kept; for example, fields {"qty","amt"} with keyPre "s_" give
        // ["s_qty","s_amt"].
        List<String> list = new ArrayList<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            list.add(keyPre + fields[i]);
        }
        return list;
    }

    /**
     * 注册多个 BigDecimal 字段默认值为0
     * @param srcDataSetX
     * @param fields
     * @return
     */
    public static  DataSetX addBigDecimalFields(DataSetX srcDataSetX, String[] fields) {
        // A null or empty array leaves the dataset unchanged, and no fields are added.
        if (fields == null || fields.length == 0) {
            return srcDataSetX;
        }
        int length = fields.length;
        Field[] dsfields = new Field[length];
        Object[] defaultValues = new Object[length];
        for (int i = 0; i < fields.length; i++) {
            // Each named column is added with the BigDecimal type and a default of
            // BigDecimal.ZERO, matched by index to defaultValues.
            dsfields[i] = new Field(fields[i], DataType.BigDecimalType);
            defaultValues[i] = BigDecimal.ZERO;
        }
        return  srcDataSetX.addFields(dsfields, defaultValues);
    }

    /**
     * 通过input key 和 集合 获取选择key后面的字段集合
     * @param inkey
     * @param numKeyPre
     * @param allkeyCols
     * @return
     */
    public static List<String> getDownKeyCols(String inkey, String numKeyPre,  List<String> allkeyCols) {
        // The match is either inkey itself or inkey with numKeyPre appended after it; matching
        // columns are skipped, and only columns after the first match are collected.
        boolean keyFound = false;
        List<String> inKeys =  new ArrayList<>(10);
        // For example, with allkeyCols [a,b,bnum,c], inkey "b" and numKeyPre "num", numKey is
        // "bnum" and the result is [c]; if inkey never appears, the result is empty.
        String numKey = inkey + numKeyPre;
        for (String col : allkeyCols) {
            if (inkey.equals(col) || numKey.equals(col)) {
                keyFound = true;
                continue;
            }
            if (keyFound) {
                inKeys.add(col);
            }
        }
        return inKeys;
    }

    /**
     * 通过input key 和 集合 获取选择key前面的字段集合，待汇总或者分组的key
     * @param inkey
     * @param allkeyCols
     * @return
     */
    public static List<String> getUpKeyCols(String inkey, String numKeyPre, List<String> allkeyCols) {
        // This mirrors getDownKeyCols: it collects the columns before the first match. With
        // [a,b,bnum,c], inkey "b" and numKeyPre "num", the result is [a]; if no column matches,
        // every column is returned.
        boolean keyFound = false;
        List<String> inKeys =  new ArrayList<>(10);
        String numKey = inkey + numKeyPre;
        for (String col : allkeyCols) {
            if (inkey.equals(col) || numKey.equals(col)) {
                keyFound = true;
                continue;
            }
            if (!keyFound) {
                inKeys.add(col);
            }
        }
        return inKeys;
    }

    /**
     * 获取系统方案
     * @param view
     * @return
     */
    public static FilterScheme getDefaultfilterScheme(IReportView view) {
        try {
            // The cast assumes the view is a ReportView; any failure here or below is caught,
            // logged and turned into a null return.
            ReportFilter custCont = ((ReportView)view).getCustomFilterContainer();
            // getSchemeList is looked up on ReportFilter by name and made accessible before it is
            // invoked on the view's custom filter container.
            Method privateMethod = ReflectionUtils.findMethod(ReportFilter.class, "getSchemeList");
            // If no method with that name is found, null is returned and nothing is invoked.
            if (privateMethod == null) {
                return null;
            }
            AccessibleObject.setAccessible(new AccessibleObject[]{privateMethod}, true);
            List<FilterScheme> schemeList = (List<FilterScheme>)privateMethod.invoke(custCont);
            // The default scheme is chosen by FilterSchemeService from the full scheme list read
            // above.
            return FilterSchemeService.getDefaultSchemeFromAll(schemeList);
        } catch (Exception ex) {
            logger.error("getDefaultfilterScheme error -> {}", ex.getMessage());
            return null;
        }
    }
}
