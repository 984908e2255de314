/*
 * Turns a calibration-date reply into a CalibrationDate. Surrounding whitespace and every "OK:"
 * marker are removed, and the word "uncalibrated" in any case becomes a CalibrationDate holding
 * null. Any other text goes to an inner date parser, whose date is wrapped in a CalibrationDate
 * and sent to the same receiver.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;

public class CalibrationDateParser implements ITorqueWrenchMessageConsumer<CalibrationDate>
{
	private final TorqueWrenchDateParser m_dateParser;
	private ParsedMessageReceiver<CalibrationDate> m_resultReceiver;

	public CalibrationDateParser()
	{
		m_dateParser = new TorqueWrenchDateParser(ToolSettings.TorqueWrenchDateFormat.CalibrationDateFormat);
	}

	@Override
	public void consume(String message) throws Throwable
	{
		// Because replace removes every "OK:" and not just a leading one, both "OK:uncalibrated"
		// and " uncalibrated " reach the comparison below as "uncalibrated".
		String trimmed = message.trim().replace("OK:", "");

		if (trimmed.equalsIgnoreCase("uncalibrated"))
		{
			if (m_resultReceiver != null)
			{
				m_resultReceiver.received(new CalibrationDate(null));
			}
		}
		else
		{
			m_dateParser.consume(trimmed);
		}
	}

	@Override
	public void setResultReceiver(ParsedMessageReceiver<CalibrationDate> receiver)
	{
		// The inner parser receives a lambda that wraps each parsed date, while the field serves
		// only the uncalibrated branch, so one call wires both paths.
		m_dateParser.setResultReceiver(date -> receiver.received(new CalibrationDate(date)));
		m_resultReceiver = receiver;
	}
}
