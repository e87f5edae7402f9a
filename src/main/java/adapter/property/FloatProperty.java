/*
 * Bridges the untyped setValue call to a primitive float setter, assignValue, which subclasses
 * implement.
 */
package adapter.property;

public abstract class FloatProperty extends TypedProperty
{
    public FloatProperty(String name)
    {
        super(Float.class, name);
    }

    public final void assignBoxedFloat(Object target, Float value)
    {
        // Unboxes into the float overload, so a null value throws NullPointerException.
        assignValue(target, value);
    }

    public abstract void assignValue(Object target, float value);

    @Override
    public void setValue(Object target, Object value)
    {
        // Casts first, so a value that is not a Float throws ClassCastException.
        assignBoxedFloat(target, (Float) value);
    }
}
