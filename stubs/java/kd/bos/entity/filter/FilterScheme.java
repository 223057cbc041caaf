// Stand-in for the platform's kd.bos.entity.filter.FilterScheme.
package kd.bos.entity.filter;

/** A saved filter scheme of a form (the stand-in keeps none). */
public class FilterScheme {
}
