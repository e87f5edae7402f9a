/*
 * Three retention levels; getAllValues builds a new array of them on each call.
 */
package app.reflect.annotation;

public enum Retention
{
	RUNTIME,
	BINARY,
	SOURCE;

	public static final Retention[] getAllValues(){
		return new Retention[]{RUNTIME,BINARY,SOURCE};
	}
}
