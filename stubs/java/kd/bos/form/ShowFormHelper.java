// Stand-in for the platform's kd.bos.form.ShowFormHelper.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A lookup list (form bos_listf7) of the documents of formId. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Type) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        return parameter;
    }
}
