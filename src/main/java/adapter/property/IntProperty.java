/*
 * Bridges the untyped setValue call to a primitive int setter, assignInt, which subclasses
 * implement.
 */
package adapter.property;

public abstract class IntProperty extends TypedProperty
{
    public IntProperty(String name)
    {
        super(Integer.class, name);
    }

    public final void assignBoxedInt(Object target, Integer value)
    {
        // A null value throws NullPointerException here, and setValue throws ClassCastException
        // for a non-Integer.
        assignInt(target, value.intValue());
    }

    public abstract void assignInt(Object target, int value);

    @Override
    public void setValue(Object target, Object value)
    {
        assignBoxedInt(target, (Integer) value);
    }
}
