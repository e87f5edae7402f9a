package app.reflect.annotation;

public enum Retention2
{
	RUNTIME,
	BINARY,
	SOURCE;

	/**
	 * Returns a new array on each call, in declaration order, so callers can change it without
	 * affecting other callers.
	 */
	public static final Retention2[] getAllValues(){
		return new Retention2[]{RUNTIME,BINARY,SOURCE};
	}
}
