/*
 * Pairs the current reading number with the total number of readings set for the target, both
 * stored exactly as given.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public class GetReadingNumberResponse {
    public final int currentReadingNumber;
    public final int totalNumberOfReadingsForTarget;

    public GetReadingNumberResponse(int currentReadingNumber, int totalNumberOfReadingsForTarget) {
        this.currentReadingNumber = currentReadingNumber;
        this.totalNumberOfReadingsForTarget = totalNumberOfReadingsForTarget;
    }

    @Override
    public String toString() {
        // The output is two labelled lines with no trailing newline.
        String reply = "Current reading number " + currentReadingNumber + "\n";
        reply += "Total number of readings for target: " + totalNumberOfReadingsForTarget;
        return reply;
    }
}
