package app.json;

/**
 * Enum with all possible tokens.
 */
public enum JsonToken {
    /**
     * Constant order is significant: ordinal() values shift if constants are reordered.
     */
    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
