/*
 * Groups the data for a ride-share verification: the current and proposed rides, the requesting
 * client's contact details and the savings. The Savings fields are package-private, so only code
 * in this package can read them.
 */
package com.cyridor.devicetracker.datatypes;

public class RideShareVerification {
    public Ride currentRide;
    public Savings savings;
    public Ride newRide;
    public RequestingClient requestingClient;

    public static class RequestingClient {
        public String name;
        public String phone;
        public String pictureUrl;
    }

    public static class Ride {
        public int passengerAmount;
        public long duration;
        public long pickUpTimestamp;
    }

    public static class Savings {
        int totalSavings;
        int totalCO2Savings;
        String currency;
    }
}
