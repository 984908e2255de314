/*
 * Contract for parsers that take one decoded text response at a time, throw on input they cannot
 * read, and hand a typed value to the registered ParsedMessageReceiver.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench;

public interface ITorqueWrenchMessageConsumer<ParsedMessage>
{
    void consume(String message) throws Throwable;

    void setResultReceiver(ParsedMessageReceiver<ParsedMessage> parsedMessageReceiver);

    class MessageParseException extends Exception
    {
        public MessageParseException(String s)
        {
            super(s);
        }
    }

    /**
     * Both specific parse failures extend MessageParseException so one catch covers them.
     */
    class NoBodyException extends MessageParseException
    {
        public NoBodyException()
        {
            super("No body in message");
        }
    }

    class BodyParseException extends MessageParseException
    {
        public BodyParseException(String bodyString)
        {
            super("Could not parse body from response: " + bodyString);
        }
    }

    @FunctionalInterface
    interface ParsedMessageReceiver<ParsedMessage>
    {
        void received(ParsedMessage parsedMessage);
    }
}
