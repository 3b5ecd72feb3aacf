// Stand-in for the Paper API's org.bukkit.persistence.PersistentDataType (STRING and INTEGER only).
package org.bukkit.persistence;

/**
 * Holds only the complex type; Paper's interface also converts values.
 */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) { this.complexType = complexType; }

    public Class<C> getComplexType() { return complexType; }
}
