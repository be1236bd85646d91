/*
 * Pairs a Station with a checked flag and a colour string; the three constructors differ only in
 * which of these they set. Nothing here links the flag to the colour, so callers change each one
 * on its own.
 */
package com.quaroren.zima.data.entity;

public class Station2 {

    /**
     * 站点信息
     */
    private Station station;

    /**
     * 是否选择站点的标识
     */
    private boolean isChecked;

    private String color = "#FF9E9E9E"; // the index button of a station not chosen, unless a list gives it a colour

    /**
     * Leaves isChecked false and color at its default.
     */
    public Station2(Station station) {
        this.station = station;
    }

    /**
     * Replaces the default colour with the argument, even when that argument is null.
     */
    public Station2(Station station, String color, boolean isChecked) {
        this.station = station;
        this.isChecked = isChecked;
        this.color = color;
    }


    /**
     * Keeps the default colour; the argument order differs from the three-argument form, where
     * colour comes before the flag.
     */
    public Station2(Station station, boolean isChecked) {
        this.station = station;
        this.isChecked = isChecked;
    }

    public String getColor() {
        return color;
    }

    public Station getStation() {
        return station;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    @Override
    public String toString() {
        return "Station2{" +
                "station=" + station +
                ", isChecked=" + isChecked +
                ", color='" + color + '\'' +
                '}';
    }
}
