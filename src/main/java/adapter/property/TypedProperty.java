/*
 * Base for a named property that writes and reads a value on a target object; subclasses supply
 * both operations.
 */
package adapter.property;

public abstract class TypedProperty
{
    public final String name;
    public final Class  type;

    public TypedProperty(Class type, String name)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public abstract void setValue(Object target, Object value);

    public abstract Object readValue(Object target);
}
