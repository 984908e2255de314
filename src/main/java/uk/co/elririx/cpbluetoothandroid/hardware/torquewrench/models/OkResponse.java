/*
 * Holds no fields, so an instance carries meaning only through its type.
 */
package uk.co.elririx.cpbluetoothandroid.hardware.torquewrench.models;

public final class OkResponse {
    public OkResponse() {}
}
