/*
 * Orders relapses by ascending time so the most recent sorts last; notifyAchievements uses this to
 * find the streak start.
 */
package garrebex.daycounter.quitsmoking;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import model.Relapse;

public final class RelapseTimeComparator<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((Relapse) t).getTime(), ((Relapse) t2).getTime());
    }
}
