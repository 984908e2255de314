/*
 * Treats any non-empty message as an acknowledgement and reports a new OkResponse to the receiver
 * if one is set, and throws MessageParseException on an empty message.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.OkResponse;

public class IdleParser implements ITorqueWrenchMessageConsumer<OkResponse>
{
	private ParsedMessageReceiver<OkResponse> m_callback;

	@Override
	public void consume(String message) throws Throwable
	{
		// The message is not trimmed, so text of only spaces or a bare line ending still counts as
		// an acknowledgement.
		if (!message.isEmpty())
		{
			if (m_callback != null)
			{
				m_callback.received(new OkResponse());
			}
			return;
		}

		throw new MessageParseException("Empty message");
	}

	@Override
	public void setResultReceiver(ParsedMessageReceiver<OkResponse> parsedMessageReceiver)
	{
		m_callback = parsedMessageReceiver;
	}
}
