/*
 * Torque units, each with a fixed integer code and a text symbol, plus UNKNOWN as the fallback for
 * anything unmatched. FromString accepts either form: it first tries the input as a decimal code
 * through FromCode. If parsing fails, it matches the input against the symbols, ignoring case.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public enum Unit {
    NEWTON_METER(0),
    DECI_NEWTON_METER(1),
    CENTI_NEWTON_METER(2),
    KILO_FORCE_METER(3),
    KILO_FORCE_CENTIMETER(4),
    GRAM_METER(5),
    POUND_FORCE_FOOT(6),
    POUND_FORCE_INCH(7),
    FOOT_POUND(8),
    INCH_POUND(9),
    OUNCE_FORCE_INCH(10),
    INCH_OUNCE(11),
    UNKNOWN(-1);

    public static Unit FromString(String unit) {
        // Any parse exception, including the NumberFormatException that null input raises, falls
        // through to the symbol lookup. For example, "6" and "LBF.FT" both give POUND_FORCE_FOOT,
        // while "12" parses and yields UNKNOWN without trying the symbols.
        try {
            return Unit.FromCode(Integer.parseInt(unit));
        }
        catch (Exception e) {
            return Unit.FromStringValue(unit);
        }
    }

    /**
     * Linear scan over values(): -1 matches UNKNOWN directly, and any other unlisted code also
     * ends at UNKNOWN.
     */
    public static Unit FromCode(int code) {
        for(Unit unit : Unit.values()) {
            if (unit.value() == code) {
                return unit;
            }
        }

        return UNKNOWN;
    }

    /**
     * The text unknown in any case matches UNKNOWN's own symbol, and a null input matches nothing,
     * so both give UNKNOWN.
     */
    private static Unit FromStringValue(String unit) {
        for(Unit hardwareUnit : Unit.values()) {
            if (hardwareUnit.stringValue().equalsIgnoreCase(unit)) {
                return hardwareUnit;
            }
        }

        return UNKNOWN;
    }

    private final int unitCode;

    Unit(int code) {
        unitCode = code;
    }

    public int value() {
        return unitCode;
    }

    /**
     * The default branch is reached only by UNKNOWN, whose symbol is Unknown.
     */
    private String stringValue() {
        switch (this) {
            case NEWTON_METER:
                return "N.m";
            case DECI_NEWTON_METER:
                return "dN.m";
            case CENTI_NEWTON_METER:
                return "cN.m";
            case KILO_FORCE_METER:
                return "kgf.m";
            case KILO_FORCE_CENTIMETER:
                return "kgf.cm";
            case GRAM_METER:
                return "gf.m";
            case POUND_FORCE_FOOT:
                return "lbf.ft";
            case POUND_FORCE_INCH:
                return "lbf.in";
            case FOOT_POUND:
                return "ft.lb";
            case INCH_POUND:
                return "in.lb";
            case OUNCE_FORCE_INCH:
                return "oz.fin";
            case INCH_OUNCE:
                return "in.oz";
            default:
                return "Unknown";
        }
    }
}
