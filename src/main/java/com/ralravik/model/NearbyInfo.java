/*
 * Serializable name with latitude and longitude as doubles and a fixed serialVersionUID.
 */
package com.ralravik.model;

import java.io.Serializable;

public class NearbyInfo implements  Serializable {
    private static final long serialVersionUID = -758459502806858414L;
    public String name;
    public double latitude;
    public double longitude;
}
