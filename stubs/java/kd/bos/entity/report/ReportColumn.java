// Stand-in for the platform's kd.bos.entity.report.ReportColumn.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean hide;
    private String currencyField;
    private String measureUnitField;
    private boolean hideSingleColumnRow;
    private boolean hyperlink;
    private boolean noDisplayScaleZero;
    private boolean zeroShow;
    private LocaleString width;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return getFieldKey() + (fieldType == null ? "" : ":" + fieldType) + (hide ? " (hidden)" : "")
                + (hyperlink ? " (link)" : "") + (currencyField == null ? "" : " currency=" + currencyField)
                + (measureUnitField == null ? "" : " unit=" + measureUnitField)
                + (width == null ? "" : " width=" + width) + (zeroShow ? " zeroShow" : "")
                + (noDisplayScaleZero ? " noScaleZero" : "") + (hideSingleColumnRow ? " hideSingleRow" : "");
    }
}
