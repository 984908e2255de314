package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.Unit;

/**
 * Accumulates the multi-line tool settings reply and only parses once at least 21 lines are
 * present and what has arrived ends in CRLF.
 */
public class ToolSettingsParser implements ITorqueWrenchMessageConsumer<ToolSettings>
{
	private ParsedMessageReceiver<ToolSettings> m_parsedMessageReceiver;
	private final StringBuilder m_buffer = new StringBuilder();

	@Override
	public void consume(String message) throws Throwable
	{
		// The message may arrive in chunks so build it until we have enough
		m_buffer.append(message);
		String[] lines = m_buffer.toString().split("\r\n");

		// A reply with fewer than 21 lines is held forever, since the buffer is never cleared.
		if (lines.length < 21)
		{
			// Wait for the whole message
			return;
		}

		// A CR LF split across two chunks still ends the reply
		if (!m_buffer.toString().endsWith("\r\n"))
		{
			// Wait for the end
			return;
		}

		// Get the values out
		Unit unit = getUnit(getLineWithKey(ToolSettings.Key.Units, lines));
		float torqueHi = getFloat(getLineWithKey(ToolSettings.Key.TorqueHighLimit, lines));
		float torqueLo = getFloat(getLineWithKey(ToolSettings.Key.TorqueLowLimit, lines));
		float angleHi = getFloat(getLineWithKey(ToolSettings.Key.AngleHighLimit, lines));
		float angleLo = getFloat(getLineWithKey(ToolSettings.Key.AngleLowLimit, lines));
		int sleepAfter = getInt(getLineWithKey(ToolSettings.Key.SleepAfter, lines));
		boolean angleDisplay = getBool(getLineWithKey(ToolSettings.Key.AngleDisplay, lines));
		boolean autoZero = getBool(getLineWithKey(ToolSettings.Key.AutoZero, lines));
		float activeFrom = getFloat(getLineWithKey(ToolSettings.Key.ActiveFrom, lines));
		boolean vibrate = getBool(getLineWithKey(ToolSettings.Key.Vibrate, lines));
		boolean wireless = getBool(getLineWithKey(ToolSettings.Key.Wireless, lines));
		int nodeNum = getInt(getLineWithKey(ToolSettings.Key.NodeNumber, lines));
		boolean autoReset = getBool(getLineWithKey(ToolSettings.Key.AutoReset, lines));
		int holdTime = getInt(getLineWithKey(ToolSettings.Key.HoldTime, lines));
		boolean inverseDisplay = getBool(getLineWithKey(ToolSettings.Key.InverseDisplay, lines));
		float multiplierRatio = getFloat(getLineWithKey(ToolSettings.Key.MultiplierRatio, lines));
		boolean completeDisplay = getBool(getLineWithKey(ToolSettings.Key.CompleteDisplay, lines));
		boolean warnings = getBool(getLineWithKey(ToolSettings.Key.WarningsDisplay, lines));
		float torqueCorrectionFactor = getFloat(getLineWithKey(ToolSettings.Key.TorqueCrs, lines));
		ToolSettings.TorqueWrenchDateFormat dateFormat = getDateFormat(getLineWithKey(ToolSettings.Key.DateFormat, lines));
		ToolSettings.ToolLockStatus toolLockStatus = getToolLockStatus(getLineWithKey(ToolSettings.Key.TorqueLock, lines));

		ToolSettings settings = new ToolSettings(
				unit,
				torqueHi,
				torqueLo,
				angleHi,
				angleLo,
				sleepAfter,
				angleDisplay,
				autoZero,
				activeFrom,
				vibrate,
				wireless,
				nodeNum,
				autoReset,
				holdTime,
				inverseDisplay,
				multiplierRatio,
				completeDisplay,
				warnings,
				torqueCorrectionFactor,
				dateFormat,
				toolLockStatus
		);

		if (m_parsedMessageReceiver != null)
		{
			m_parsedMessageReceiver.received(settings);
		}
	}

	@Override
	public void setResultReceiver(ParsedMessageReceiver<ToolSettings> parsedMessageReceiver)
	{
		m_parsedMessageReceiver = parsedMessageReceiver;
	}

	private boolean getBool(String line)
	{
		String value = getValue(line);
		// Only the exact upper-case "ON" is true; anything else, including a missing line, is
		// false.
		return value.equals("ON");
	}

	private float getFloat(String line)
	{
		String value = getValue(line);
		// A missing key gives an empty value, which makes parseFloat throw and aborts the whole
		// parse.
		return Float.parseFloat(value);
	}

	private int getInt(String line)
	{
		String value = getValue(line);
		return Integer.parseInt(value);
	}

	private Unit getUnit(final String line) throws NumberFormatException
	{
		String value = getValue(line);
		try
		{
			return Unit.FromString(value);
		}
		catch (Exception e)
		{
			return Unit.UNKNOWN;
		}
	}

	private ToolSettings.ToolLockStatus getToolLockStatus(final String line) throws BodyParseException
	{
		int intVal = getInt(line);

		ToolSettings.ToolLockStatus[] values = ToolSettings.ToolLockStatus.values();
		// Negative values are not rejected here and would throw ArrayIndexOutOfBoundsException on
		// the lookup.
		if (intVal >= values.length)
		{
			throw new BodyParseException("Tool lock status is not valid " + line);
		}

		return values[intVal];
	}

	private ToolSettings.TorqueWrenchDateFormat getDateFormat(final String line) throws BodyParseException
	{
		int intVal = getInt(line);

		ToolSettings.TorqueWrenchDateFormat[] values = ToolSettings.TorqueWrenchDateFormat.values();
		// The integer is used directly as the enum ordinal, so enum order must match the wrench's
		// numbering.
		if (!ToolSettings.TorqueWrenchDateFormat.isValidToolSettingsDateFormat(intVal))
		{
			throw new BodyParseException("TorqueWrench date format is not valid: " + line);
		}

		return values[intVal];
	}

	/**
	 * From a list of settings lines determines which contains a setting for a given key
	 *
	 * @param key   Tool Setting
	 * @param lines All setting lines
	 * @return Line containing a setting for a given key
	 */
	private String getLineWithKey(ToolSettings.Key key, String[] lines)
	{
		// Split off key identifier from value
		for (String line : lines)
		{
			String[] split = line.split(":");
			if (split.length < 2)
			{
				continue;
			}

			String[] start = split[0].split("\\(");

			if (start.length < 2)
			{
				continue;
			}

			String keyValue = start[1].trim().replace(")", "");

			if (keyValue.equalsIgnoreCase(key.getKey()))
			{
				return line;
			}
		}
		// Returning empty rather than null lets the value helpers run and fail through their own
		// parsing.
		return "";
	}

	/**
	 * Gets a value from a torque wrench settings line
	 *
	 * @param line A line from the complete torque wrench settings string
	 * @return Value after the colon, otherwise empty
	 */
	private String getValue(String line)
	{
		// Only the segment up to the second colon is kept, so a value containing a colon is cut
		// short.
		String[] split = line.split(":");
		if (split.length < 2)
		{
			return "";
		}

		return split[1].trim();
	}
}
