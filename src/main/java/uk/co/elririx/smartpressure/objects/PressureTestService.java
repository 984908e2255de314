/*
 * Holds a pressure test job's settings and its outcome as Gson-mapped data: the job carries the
 * target and measured pressures, and its nested result carries the pass, abort and finish flags
 * plus the raw logger readings.
 */
package uk.co.elririx.smartpressure.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import uk.co.elririx.cpjobmanager.BaseJob;

public class PressureTestService extends BaseJob {

    @Expose
    public String Project;

    @Expose
    public String LoggerSerial;

    @Expose
    public double TargetPressure;

    @Expose
    public int TestSeconds;

    @Expose
    public double AmbientPressure;

    @Expose
    public double TargetMinimumPressure;

    @Expose
    public double ActualMinimumPressure;

    @Expose
    public PressureTestResult PressureTestResult;

    public static class PressureTestResult {

        @Expose
        public boolean Finished;

        @Expose
        public boolean Passed;

        @Expose
        public float AmbientPressure = 0f;

        @Expose
        public String TestStart = "";

        @Expose
        public LoggerEntry[] Entries;

        @Expose
        public boolean Aborted;

        @Expose
        public String FailedReason;
    }

    /**
     * One logger reading; each SerializedName value is the short JSON key that its field is read
     * from and written to.
     */
    public static class LoggerEntry {

        @Expose
        @SerializedName("cd")
        public String Created;

        @Expose
        @SerializedName("p")
        public int Page;

        @Expose
        @SerializedName("pi")
        public int PageIndex;

        @Expose
        @SerializedName("cl")
        public int Channel;

        @Expose
        @SerializedName("v")
        public float Value;

        @Override
        public String toString() {
            // Value is widened to double for %.4f; for example Page 3, PageIndex 7, Channel 1 and
            // Value 2.5 give "<Created>: 3/7 1=2.5000".
            return String.format("%s: %d/%d %d=%.4f", Created, Page, PageIndex, Channel, Value);
        }
    }
}
