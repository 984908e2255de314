/*
 * Holds one message from a live torque stream: either an in-progress reading or a final result,
 * never both, because each constructor sets one field and nulls the other. Callers tell the kinds
 * apart by which getter returns non-null.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public final class TorqueLiveStreamResponse {
    private final TorqueResultResponse m_torqueLiveData;
    private final TorqueFinalResultResponse m_finalResponse;

    public TorqueLiveStreamResponse(TorqueResultResponse liveData) {
        m_torqueLiveData = liveData;
        m_finalResponse = null;
    }

    public TorqueLiveStreamResponse(TorqueFinalResultResponse finalResponse) {
        m_torqueLiveData = null;
        m_finalResponse = finalResponse;
    }

    public TorqueResultResponse getTorqueLiveData() {
        return m_torqueLiveData;
    }

    public TorqueFinalResultResponse getFinalResponse() {
        return m_finalResponse;
    }

    @Override
    public String toString() {
        String reply = "Torque live data: ";
        // One side is always null, so each side is printed as the text null when absent instead of
        // being dereferenced.
        reply += m_torqueLiveData != null ? m_torqueLiveData.toString() : "null";
        reply += "\n";
        reply += "Final response: ";
        reply += m_finalResponse != null ? m_finalResponse.toString() : "null";
        reply += "\n";
        return reply;
    }
}
