/*
 * Immutable snapshot of the tool's settings, with one public final field per setting, each filled
 * once by the constructor. The nested Key enum has one constant per field, in the same order, and
 * getKey maps each constant to a short code string. A change to the settings therefore touches a
 * field, a constructor parameter and a Key constant with its code. TorqueWrenchDateFormat and
 * ToolLockStatus give typed values for the dateFormat and toolLock settings.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public class ToolSettings {
    public final Unit units;
    public final float torqueHighLimit;
    public final float torqueLowLimit;
    public final float torqueAngleHighLimit;
    public final float torqueAngleLowLimit;
    public final int sleepAfterSeconds;
    public final boolean isAngleDisplayOn;
    public final boolean isAutoZeroOn;
    public final float activeFrom;
    public final boolean isVibrateOn;
    public final boolean isWirelessOn;
    public final int nodeNumber;
    public final boolean isAutoResetOn;
    public final int holdTimeSeconds;
    public final boolean isInverseDisplayOn;
    public final float multiplierRatio;
    public final boolean isCompleteDisplayOn;
    public final boolean isWarningsDisplayOn;
    public final float torqueCrs;
    /**
     * isValidToolSettingsDateFormat excludes CalibrationDateFormat, leaving DDMMYY, MMDDYY and
     * YYMMDD as the formats it accepts for this setting.
     */
    public final TorqueWrenchDateFormat dateFormat;
    public final ToolLockStatus toolLock;

    /**
     * The three lock states held by the toolLock field.
     */
    public static enum ToolLockStatus {
        UNLOCKED,
        RESTRICTED,
        LOCKED;
    }

    /**
     * Copies each argument straight into its field with no range or null checks, so limits,
     * seconds and node numbers are kept as given, and units, dateFormat and toolLock may be null.
     */
    public ToolSettings(Unit units, float torqueHighLimit, float torqueLowLimit, float torqueAngleHighLimit,
                        float torqueAngleLowLimit, int sleepAfterSeconds, boolean isAngleDisplayOn,
                        boolean isAutoZeroOn, float activeFrom, boolean isVibrateOn,
                        boolean isWirelessOn, int nodeNumber, boolean isAutoResetOn,
                        int holdTimeSeconds, boolean isInverseDisplayOn, float multiplierRatio,
                        boolean isCompleteDisplayOn, boolean isWarningsDisplayOn, float torqueCrs,
                        TorqueWrenchDateFormat dateFormat, ToolLockStatus toolLock) {
        this.units = units;
        this.torqueHighLimit = torqueHighLimit;
        this.torqueLowLimit = torqueLowLimit;
        this.torqueAngleHighLimit = torqueAngleHighLimit;
        this.torqueAngleLowLimit = torqueAngleLowLimit;
        this.sleepAfterSeconds = sleepAfterSeconds;
        this.isAngleDisplayOn = isAngleDisplayOn;
        this.isAutoZeroOn = isAutoZeroOn;
        this.activeFrom = activeFrom;
        this.isVibrateOn = isVibrateOn;
        this.isWirelessOn = isWirelessOn;
        this.nodeNumber = nodeNumber;
        this.isAutoResetOn = isAutoResetOn;
        this.holdTimeSeconds = holdTimeSeconds;
        this.isInverseDisplayOn = isInverseDisplayOn;
        this.multiplierRatio = multiplierRatio;
        this.isCompleteDisplayOn = isCompleteDisplayOn;
        this.isWarningsDisplayOn = isWarningsDisplayOn;
        this.torqueCrs = torqueCrs;
        this.dateFormat = dateFormat;
        this.toolLock = toolLock;
    }

    /**
     * Has one constant per settings field, in the same order as the fields, and getKey gives the
     * short code for that setting.
     */
    public static enum Key {
        Units,
        TorqueHighLimit,
        TorqueLowLimit,
        AngleHighLimit,
        AngleLowLimit,
        SleepAfter,
        AngleDisplay,
        AutoZero,
        ActiveFrom,
        Vibrate,
        Wireless,
        NodeNumber,
        AutoReset,
        HoldTime,
        InverseDisplay,
        MultiplierRatio,
        CompleteDisplay,
        WarningsDisplay,
        TorqueCrs,
        DateFormat,
        TorqueLock;

        /**
         * The switch has a case for all 21 constants, so the trailing empty string is never
         * returned for them; Java still requires a return after a switch over an enum that has no
         * default. For example, Key.HoldTime.getKey() returns HT.
         */
        public String getKey() {
            switch (this) {
                case Units:
                    return "UN";
                case TorqueHighLimit:
                    return "THL";
                case TorqueLowLimit:
                    return "TLL";
                case AngleHighLimit:
                    return "AHL";
                case AngleLowLimit:
                    return "ALL";
                case SleepAfter:
                    return "SA";
                case AngleDisplay:
                    return "AD";
                case AutoZero:
                    return "AZ";
                case ActiveFrom:
                    return "AF";
                case Vibrate:
                    return "VB";
                case Wireless:
                    return "WL";
                case NodeNumber:
                    return "NN";
                case AutoReset:
                    return "AR";
                case HoldTime:
                    return "HT";
                case InverseDisplay:
                    return "ID";
                case MultiplierRatio:
                    return "MR";
                case CompleteDisplay:
                    return "CD";
                case WarningsDisplay:
                    return "WD";
                case TorqueCrs:
                    return "TC";
                case DateFormat:
                    return "DF";
                case TorqueLock:
                    return "TL";
            }
            return "";
        }
    }

    /**
     * Ordinals run DDMMYY 0, MMDDYY 1, YYMMDD 2 and CalibrationDateFormat 3, and the last constant
     * serves as the upper bound in isValidToolSettingsDateFormat.
     */
    public static enum TorqueWrenchDateFormat {
        DDMMYY,
        MMDDYY,
        YYMMDD,
        CalibrationDateFormat;

        /**
         * Compares a raw int against CalibrationDateFormat's ordinal 3, so 0, 1 and 2 return true
         * and 3 returns false. The result depends on constant order, so reordering the constants
         * or inserting one before CalibrationDateFormat changes which values pass.
         */
        public static boolean isValidToolSettingsDateFormat(int enumVal) {
            return enumVal < TorqueWrenchDateFormat.CalibrationDateFormat.ordinal();
        }
    }
}
