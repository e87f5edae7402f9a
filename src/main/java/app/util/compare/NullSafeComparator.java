/*
 * Compares two Comparables, ordering null before any non-null value.
 */
package app.util.compare;

public abstract class NullSafeComparator {


	public static final int compare(Comparable o1, Comparable o2) {

		if (o1 == o2){
			return 0;
		}
		if(null == o1){
			return -1;
		}
		if(null == o2){
			return 1;
		}
		return o1.compareTo(o2);
	}
}
