/*
 * Holds a reflective Type in the canonical form made by Gson's internal type helpers, with its raw
 * class and hash code worked out once in the constructor.
 */
package app.reflect;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public class TypeToken {
    /**
     * The captured type.
     */
    public final Type type;

    /**
     * Raw class of the type.
     */
    public final Class rawType;

    /**
     * Type's hashCode
     */
    public final int hash;

    public TypeToken(Type type) {
        // A null type fails at once; canonicalizing first means equals and hashCode work on the
        // normalized type.
        if (null == type) throw new NullPointerException();
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = $Gson$Types.getRawType(this.type);
        hash = this.type.hashCode();
    }

    public static TypeToken of(Type type) {
        return new TypeToken(type);
    }

    /**
     * Both factory methods build the same token; this overload only accepts the narrower Class
     * argument.
     */
    public static TypeToken of(Class type) {
        return new TypeToken(type);
    }


    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality is structural through $Gson$Types.equals, so two separately built tokens for
        // the same parameterized type are equal.
        return o instanceof TypeToken
                && $Gson$Types.equals(type, ((TypeToken) o).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    public final Class getRawType() {
        return rawType;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }

}
