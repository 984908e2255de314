package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.parsers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models.ToolSettings;

public class TorqueWrenchDateParser implements ITorqueWrenchMessageConsumer<Date> {

    private final ToolSettings.TorqueWrenchDateFormat m_dateFormat;

    private ITorqueWrenchMessageConsumer.ParsedMessageReceiver<Date> m_parsedMessageReceiver;

    public TorqueWrenchDateParser(ToolSettings.TorqueWrenchDateFormat dateFormat)
    {
        m_dateFormat = dateFormat;
    }

    /**
     * Attempts to parse a date in the configured format.
     *
     * @param input The date text to parse.
     * @throws Throwable If the date cannot be parsed.
     */
    @Override
    public void consume(String input) throws Throwable {

        input = input.trim();
        DateFormat simpleDateFormat;

        // A new SimpleDateFormat is built on every call because SimpleDateFormat is not thread
        // safe to share.
        switch (m_dateFormat)
        {
            case YYMMDD:
                // Locale.US keeps digit parsing independent of the device locale. E.g. YYMMDD
                // parses "240131" as 31 January 2024.
                simpleDateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
                break;
            case DDMMYY:
                simpleDateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
                break;
            case MMDDYY:
                simpleDateFormat = new SimpleDateFormat("MMddyy", Locale.US);
                break;
            // CalibrationDateFormat and any unlisted format both use "dd/MM/yy", e.g. "31/01/24".
            case CalibrationDateFormat:
                simpleDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
                break;
            default:
                simpleDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
                break;
        }

        // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
        // over rather than fail; unparseable text throws ParseException.
        Date date = simpleDateFormat.parse(input);
        ITorqueWrenchMessageConsumer.ParsedMessageReceiver<Date> receiver = m_parsedMessageReceiver;
        if (receiver != null) {
            receiver.received(date);
        }
    }

    /**
     * Registers the receiver that defines what to do with the parsed date.
     *
     * @param receiver The delegate that defines what to do with the parsed message result.
     */
    @Override
    public void setResultReceiver(ParsedMessageReceiver<Date> receiver) {
        m_parsedMessageReceiver = receiver;
    }

}
