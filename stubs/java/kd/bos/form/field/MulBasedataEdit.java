// Stand-in for the platform's kd.bos.form.field.MulBasedataEdit.
package kd.bos.form.field;

/** A multi-basedata field's control. */
public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key) {
        super(key);
    }
}
