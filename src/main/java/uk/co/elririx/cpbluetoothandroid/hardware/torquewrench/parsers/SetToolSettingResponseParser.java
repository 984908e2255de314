/*
 * Checks the reply to a setting change. The text before the first colon must contain "ok" in any
 * case, otherwise InvalidValueException is thrown. The trimmed text after that colon goes to the
 * receiver if one is set.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;

public class SetToolSettingResponseParser implements ITorqueWrenchMessageConsumer<String>
{
	private ParsedMessageReceiver<String> m_parsedMessageReceiver;

	@Override
	public void consume(String message) throws Throwable
	{
		// LINE LOOKS LIKE THIS: OK:
		String[] byColon = message.split(":");
		// String.split drops trailing empty strings, so a bare "OK:" yields one element and throws
		// NoBodyException here.
		if (byColon.length < 2)
		{
			throw new NoBodyException();
		}

		String keyword = byColon[0];
		if (!keyword.toLowerCase().contains("ok"))
		{
			throw new InvalidValueException("Invalid value resulted in response " + message);
		}

		if (m_parsedMessageReceiver != null)
		{
			// Only the second part is forwarded, so for "OK:12:30" the receiver gets "12".
			String body = byColon[1].trim();
			m_parsedMessageReceiver.received(body);
		}
	}

	@Override
	public void setResultReceiver(ParsedMessageReceiver<String> parsedMessageReceiver)
	{
		m_parsedMessageReceiver = parsedMessageReceiver;
	}

	class InvalidValueException extends MessageParseException
	{
		public InvalidValueException(String message)
		{
			super(message);
		}
	}
}
