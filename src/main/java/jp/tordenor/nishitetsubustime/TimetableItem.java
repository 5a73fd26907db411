/*
 * Mutable bean for one row of the departures list. Every field starts as an empty string, so
 * readers can concatenate or compare values without null checks, unless a setter is handed null.
 * The start command and the tests read departure, arrival, location, bus number, destination and
 * fare from it, and the row dialogs show the same values.
 */
package jp.tordenor.nishitetsubustime;

/**
 * One departure row. A field the page leaves unset reads as "".
 */
public class TimetableItem {

    /**
     * These start as "" rather than null because StartApp concatenates getDeparture, getArrival,
     * getBusNumber and the rest directly. A row whose bus number was never set therefore prints
     * nothing in that place instead of the text null.
     */
    private String departure = "", arrival = "", location = "", locationName = "", status = "";
    private String busNumber = "", busDestination = "", fare = "", rosenUrl = "", startStop = "";

    public String getDeparture() {
        return departure;
    }

    public void setDeparture(String departure) {
        this.departure = departure;
    }

    public String getArrival() {
        return arrival;
    }

    public void setArrival(String arrival) {
        this.arrival = arrival;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(String busNumber) {
        this.busNumber = busNumber;
    }

    public String getBusDestination() {
        return busDestination;
    }

    public void setBusDestination(String busDestination) {
        this.busDestination = busDestination;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public String getRosenUrl() {
        return rosenUrl;
    }

    public void setRosenUrl(String rosenUrl) {
        this.rosenUrl = rosenUrl;
    }

    public String getStartStop() {
        return startStop;
    }

    public void setStartStop(String startStop) {
        this.startStop = startStop;
    }
}
