// Stand-in for the platform's kd.bos.list.ListShowParameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens a list (a picker when lookUp is set) of the documents of billFormId. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private boolean f7ClickByFilter;
    private boolean isolationOrg = true;
    private boolean showQuickFilter;
    private boolean showTitle = true;
    private boolean showUsed;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * This stub only stores lookUp and offers no getter to read it back, while on the platform
     * this flag makes the opened list a picker.
     */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isF7ClickByFilter() {
        return f7ClickByFilter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }
}
