/*
 * Wraps an optional calibration date, treating a null date as the uncalibrated state, which
 * isCalibrated reports and toString prints as the text Uncalibrated.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

import java.util.Date;

public class CalibrationDate {
    public final Date calibrationDate; //Null when uncalibrated

    public CalibrationDate(Date calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    public boolean isCalibrated() {
        return this.calibrationDate != null;
    }

    @Override
    public String toString() {
        if(isCalibrated()) {
            return calibrationDate.toString();
        }

        return "Uncalibrated";
    }
}
