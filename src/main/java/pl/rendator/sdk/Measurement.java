/*
 * Mutable bean that carries one measurement out of the SDK. Every field is a reference or boxed
 * type, so null marks a value that was never set. Each getter and setter stores or returns the
 * field without checks or conversion.
 */
package pl.rendator.sdk;

import java.util.Date;

/**
 * Public view of the latest measurement: time, position, roaming flag, network type, operator and
 * signal strength. Unset values stay null.
 */
public class Measurement {

    private Date date;
    /**
     * The time of the position fix, kept apart from date, which is the measurement's own time.
     */
    private Date posDate;
    private Integer posAccuracy;
    private Double posLatitude;
    private Double posLongitude;
    /**
     * Boolean rather than boolean, so null can mean unknown rather than not roaming.
     */
    private Boolean isRoaming;
    private String netType;
    private String operator;
    /**
     * Strength is held as text, not as a number.
     */
    private String strength;

    public Date getDate() { return date; }

    public void setDate(Date date) { this.date = date; }

    public Date getPosDate() { return posDate; }

    public void setPosDate(Date posDate) { this.posDate = posDate; }

    public Integer getPosAccuracy() { return posAccuracy; }

    public void setPosAccuracy(Integer posAccuracy) { this.posAccuracy = posAccuracy; }

    public Double getPosLatitude() { return posLatitude; }

    public void setPosLatitude(Double posLatitude) { this.posLatitude = posLatitude; }

    public Double getPosLongitude() { return posLongitude; }

    public void setPosLongitude(Double posLongitude) { this.posLongitude = posLongitude; }

    public Boolean getIsRoaming() { return isRoaming; }

    public void setIsRoaming(Boolean isRoaming) { this.isRoaming = isRoaming; }

    public String getNetType() { return netType; }

    public void setNetType(String netType) { this.netType = netType; }

    public String getOperator() { return operator; }

    public void setOperator(String operator) { this.operator = operator; }

    public String getStrength() { return strength; }

    public void setStrength(String strength) { this.strength = strength; }
}
