/*
 * Parses a torque target reply into a TorqueTarget. consume strips an "RE:T:" or "OK:" prefix,
 * splits the rest on commas and finds each field by its three-letter key prefix, so fields may
 * come in any order. A missing or unreadable unit falls back to UNKNOWN, while a missing or
 * unreadable number throws. A Newton-metre final target above 50.0 is logged as an error but is
 * still delivered to the receiver.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.StringHelper;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.Unit;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;

public class TargetResponseParser implements ITorqueWrenchMessageConsumer<TorqueTarget>
{
	private static final String MESSAGE_START = "OK:";
	private static final String MESSAGE_ALTERNATIVE_START = "RE:T:";
	private static final String UNIT_KEY = "UNT";
	private static final String SNUG_TORQUE_KEY = "SNG";
	private static final String ANGLE_TARGET_KEY = "ANG";
	private static final String FINAL_TORQUE_TARGET_KEY = "TRQ";
	private static final String AUDIT_MODE_KEY = "ADT";
	private static final String NUM_READINGS_KEY = "NUM";
	private ParsedMessageReceiver<TorqueTarget> m_receiver;

	@Override
	public void consume(String message) throws Throwable
	{
		getLogger().debug(getTag(), "Parsing message " + message);

		// Trim the message down to content
		String body = getBody(message).trim();
		// A message with neither prefix, or with nothing after the prefix, becomes an empty body
		// and ends here with NoBodyException.
		if (body.isEmpty())
		{
			throw new NoBodyException();
		}

		// Split up on commas
		String[] split = body.split(",");

		Unit unit = getUnit(split);
		float snugTorque = getFloat(SNUG_TORQUE_KEY, split);
		float angleTarget = getFloat(ANGLE_TARGET_KEY, split);
		float finalTarget = getFloat(FINAL_TORQUE_TARGET_KEY, split);
		// Audit mode is true only for the value 1; 0, 2 or any other integer gives false, but a
		// missing ADT field still throws NoValueException.
		boolean auditMode = getInt(AUDIT_MODE_KEY, split) == 1;
		int numReadings = getInt(NUM_READINGS_KEY, split);

		TorqueTarget result = new TorqueTarget(unit, snugTorque, angleTarget, finalTarget, auditMode, numReadings);

		// A final target above 50.0 Newton metres is logged as an error, as the wrench is expected to fall back to 50.0
		if (unit == Unit.NEWTON_METER && finalTarget > 50.0f)
		{
			getLogger().error(
					getTag(),
					null,
					"Final torque " + finalTarget + " is out of range. Torque wrench will " +
					"probably set this to 50.0");
		}

		if (m_receiver != null)
		{
			getLogger().debug("TargetResponseParser", "Successfully parsed message " + message);
			m_receiver.received(result);
		}
	}

	@Override
	public void setResultReceiver(ParsedMessageReceiver<TorqueTarget> parsedMessageReceiver)
	{
		m_receiver = parsedMessageReceiver;
	}

	private String getBody(String message)
	{
		// The prefix checks are case-sensitive and run on the untrimmed message, so a reply with
		// leading spaces gives an empty body.
		if (message.startsWith(MESSAGE_ALTERNATIVE_START))
		{
			return StringHelper.removeStart(MESSAGE_ALTERNATIVE_START, message);
		}
		else if (message.startsWith(MESSAGE_START))
		{
			return StringHelper.removeStart(MESSAGE_START, message);
		}

		return "";
	}

	/**
	 * Gets a value for a given key
	 *
	 * @param key   Key in the string. Parsers need to know which keys they know about. Not ideal.
	 * @param split Message parts
	 * @return Text value
	 */
	private String getValue(String key, String[] split)
	{
		// The first part that starts with the key wins. Parts are not trimmed before the check, so
		// " TRQ40" would not match. Example: for "UNT1,SNG5.0,ANG90,TRQ40.0,ADT0,NUM3", the key
		// "TRQ" returns "40.0".
		for (String s : split)
		{
			if (!s.startsWith(key))
			{
				continue;
			}

			return s.substring(key.length(), s.length());
		}

		return null;
	}

	private Unit getUnit(String[] split)
	{
		try
		{
			// Any exception is turned into UNKNOWN instead of failing the whole parse. This covers
			// NoValueException for a missing UNT, NumberFormatException and whatever FromCode
			// throws.
			return Unit.FromCode(getInt(UNIT_KEY, split));
		}
		catch (Exception ex)
		{
			return Unit.UNKNOWN;
		}
	}

	private int getInt(String propertyKey, String[] split) throws NumberFormatException, NoValueException
	{
		String stringValue = getValue(propertyKey, split);
		if (stringValue == null || stringValue.isEmpty())
		{
			throw new NoValueException(propertyKey);
		}

		// trim applies only to the text after the key, so "NUM 3" parses as 3.
		return Integer.parseInt(stringValue.trim());
	}

	private float getFloat(String propertyKey, String[] split) throws NumberFormatException, NoValueException
	{
		String stringValue = getValue(propertyKey, split);
		if (stringValue == null || stringValue.isEmpty())
		{
			throw new NoValueException(propertyKey);
		}

		return Float.parseFloat(stringValue.trim());
	}

	private String getTag()
	{
		return this.getClass().getSimpleName();
	}

	private IBluetoothDebugLog getLogger()
	{
		return BluetoothLogger.GetInstance();
	}

	class NoValueException extends Exception
	{
		NoValueException(String whichWas)
		{
			super("Null value for property " + whichWas);
		}
	}
}
