// Stand-in for the platform's kd.bos.form.IFormView.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    void setEnable(Boolean enabled, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);
}
