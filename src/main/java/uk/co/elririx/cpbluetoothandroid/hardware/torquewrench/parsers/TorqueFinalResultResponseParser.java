/*
 * Parses a final result reply beginning "RE:F:" into a TorqueFinalResultResponse wrapping a
 * TorqueResultResponse. The body has six comma-separated fields read by position: a torque value,
 * its state, an angle, its state, an overload count and an overload state. Each state is true only
 * when it reads exactly "OK". The result is logged and passed on only if a receiver is set.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.StringHelper;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueFinalResultResponse;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.TorqueResultResponse;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

public class TorqueFinalResultResponseParser implements ITorqueWrenchMessageConsumer<TorqueFinalResultResponse>
{
	private ParsedMessageReceiver<TorqueFinalResultResponse> m_receiver;
	private static final String MESSAGE_START = "RE:F:";

	@Override
	public void consume(final String message) throws Throwable
	{
		//<- [1] 0.03,TL,  1.55,PK,0,OK
		String body = getBody(message).trim();
		String[] split = body.split(",");
		// Without the "RE:F:" prefix the body is empty and splits into one element, so a wrong
		// prefix also throws here; fields beyond the sixth are ignored.
		if (split.length < 6)
		{
			throw new NoBodyException();
		}

		String snugTorqueString = split[0].trim();
		String torqueStateString = split[1].trim();
		String angleString = split[2].trim();
		String angleStateString = split[3].trim();
		String overloadedCountString = split[4].trim();
		String overloadedStateString = split[5].trim();

		// For body "0.03,TL,1.55,PK,0,OK" this gives torque 0.03, angle 1.55, both states false,
		// overload count 0 and overload state true. The earlier trims matter for the count,
		// because Integer.parseInt rejects surrounding spaces.
		float snugTorque = Float.parseFloat(snugTorqueString);
		boolean torqueState = parseBool(torqueStateString);
		float angle = Float.parseFloat(angleString);
		boolean angleState = parseBool(angleStateString);
		int overloadedCount = Integer.parseInt(overloadedCountString);
		boolean overloadedState = parseBool(overloadedStateString);

		TorqueResultResponse withoutState = new TorqueResultResponse(snugTorque, angle);
		TorqueFinalResultResponse withState = new TorqueFinalResultResponse(
				withoutState,
				torqueState,
				angleState,
				overloadedCount,
				overloadedState
		);

		if (m_receiver != null)
		{
			BluetoothLogger.GetInstance().debug(
					"TorqueFinalResultResponseParser",
					"Successfully parsed message " + message
			);
			m_receiver.received(withState);
		}
	}

	@Override
	public void setResultReceiver(ParsedMessageReceiver<TorqueFinalResultResponse> parsedMessageReceiver)
	{
		m_receiver = parsedMessageReceiver;
	}

	private String getBody(final String message)
	{
		if (message.startsWith(MESSAGE_START))
		{
			return StringHelper.removeStart(MESSAGE_START, message);
		}
		return "";
	}

	/**
	 * The comparison is case-sensitive, so "ok" or "Ok" gives false.
	 */
	private boolean parseBool(String toParse)
	{
		// OK is the only "true" case
		return toParse.trim().equals("OK");
	}
}
