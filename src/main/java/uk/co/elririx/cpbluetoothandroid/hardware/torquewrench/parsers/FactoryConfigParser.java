package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.FactoryConfig;

/**
 * Accumulates a five-line factory configuration reply across chunks and reports it once complete.
 */
public class FactoryConfigParser implements ITorqueWrenchMessageConsumer<FactoryConfig>
{
	private ParsedMessageReceiver<FactoryConfig> m_receiver;
	private final StringBuilder m_buffer = new StringBuilder();

	public FactoryConfigParser()
	{
	}

	@Override
	public void consume(String message) throws Throwable
	{
		// The message may arrive in chunks so build it until we have enough
		m_buffer.append(message);
		// Splits the whole buffer, not just this chunk, so lines broken across chunks are rejoined
		// before counting.
		String[] lines = m_buffer.toString().split("\r\n");
		if (lines.length == 0)
		{
			throw new NoBodyException();
		}

		if (lines.length < 5)
		{
			// Wait for the whole message
			return;
		}

		// Checks the end of everything received, so a fifth line still being received is not
		// parsed half-written, and a CR LF split across two chunks still ends the reply.
		if (!m_buffer.toString().endsWith("\r\n"))
		{
			// Wait for the end
			return;
		}

		String opMode = getValue(lines[0]);
		String constants = getValue(lines[1]);
		String disp = getValue(lines[2]);
		String serial = getValue(lines[3]);
		String mcode = getValue(lines[4]);

		FactoryConfig config = new FactoryConfig(opMode, constants, disp, serial, mcode);
		if (m_receiver != null)
		{
			m_receiver.received(config);
		}
	}

	@Override
	public void setResultReceiver(ParsedMessageReceiver<FactoryConfig> receiver)
	{
		m_receiver = receiver;
	}

	/**
	 * Returns the text between the first and second colon, trimmed, or empty when the line has no
	 * colon.
	 */
	private String getValue(String line)
	{
		String[] split = line.split(":");
		if (split.length < 2)
		{
			return "";
		}
		return split[1].trim();
	}
}
