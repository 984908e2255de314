package uk.co.elririx.cpjobmanager;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public abstract class BaseJob implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The external job reference.
     */
    @Expose
    public String ExternalJobReference = "";

    /**
     * An internal reference for the job.
     */
    @Expose
    public String InternalJobReference = "";

    /**
     * The date and time the job was started.
     */
    @Expose
    public String DateStarted = "";

    /**
     * The version number of the app taking the measurements
     */
    @Expose
    public String AppVersion = "";

    /**
     * The status flags of the app taking the measurement
     */
    @Expose
    public int AppStatusFlags = 0;

    /**
     * The welder profile used for the weld
     */
    @Expose
    public String WelderProfile = "";

    /**
     * The welder carrying out the weld
     */
    @Expose
    public String Welder = "";


    /**
     * The operator of the app
     */
    @Expose
    public String OperatorName;

    /**
     * The longitude. optional parameters
     */
    @Expose
    public String Longitude = "";

    /**
     * The latitude. optional parameters
     */
    @Expose
    public String Latitude = "";

    /**
     * The location provider. optional parameters
     */
    @Expose
    public String LocationProvider = "";

    /**
     * The accuracy of the Latitude/Longitude pair OPTIONAL
     */
    @Expose
    public int Accuracy = -1;

    /**
     * The timezone's offset from UTC (in milliseconds).
     */
    @Expose
    public int TimeZoneOffset;

}
