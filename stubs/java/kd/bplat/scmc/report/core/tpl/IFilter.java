// Stand-in for the platform's kd.bplat.scmc.report.core.tpl.IFilter.
package kd.bplat.scmc.report.core.tpl;

public interface IFilter<T> {
    boolean filter(T t);
}
