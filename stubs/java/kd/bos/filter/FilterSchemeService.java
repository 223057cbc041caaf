// Stand-in for the platform's kd.bos.filter.FilterSchemeService.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public final class FilterSchemeService {
    private FilterSchemeService() {
    }

    /** The first scheme, or null when there is none. */
    public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> schemes) {
        return schemes == null || schemes.isEmpty() ? null : schemes.get(0);
    }
}
