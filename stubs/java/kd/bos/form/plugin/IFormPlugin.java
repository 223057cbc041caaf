// Stand-in for the platform's kd.bos.form.plugin.IFormPlugin.
package kd.bos.form.plugin;

/** A form plug-in: what a CloseCallBack names as the receiver of the closed callback. */
public interface IFormPlugin {
}
