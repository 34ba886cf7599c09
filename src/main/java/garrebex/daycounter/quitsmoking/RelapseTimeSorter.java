/*
 * Orders relapses by ascending time, putting the most recent last; onReceive takes that last one
 * as the streak start.
 */
package garrebex.daycounter.quitsmoking;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import model.Relapse;

public final class RelapseTimeSorter<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((Relapse) t).getTime(), ((Relapse) t2).getTime());
    }
}
