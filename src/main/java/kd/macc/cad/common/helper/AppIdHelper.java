package kd.macc.cad.common.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The app a report form runs in.
 */
public class AppIdHelper {

    /** The app the reports belong to when the form is opened without one. */
    private static final String DEFAULT_APP = "aca";

    /** The app id the form was opened with (its FormShowParameter), "aca" when there is none. */
    public static String getCurAppNum(IFormView view) {
        FormShowParameter showParameter = view == null ? null : view.getFormShowParameter();
        String appId = showParameter == null ? null : showParameter.getAppId();
        return appNumOrDefault(appId);
    }

    /** The app number, "aca" when empty (as InputOutputRpt.getCostAccountByAccoutOrg does). */
    static String appNumOrDefault(String appNum) {
        return CadEmptyUtils.isEmpty(appNum) ? DEFAULT_APP : appNum;
    }
}
