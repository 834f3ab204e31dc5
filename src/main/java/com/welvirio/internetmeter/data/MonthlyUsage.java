/*
 * Holds one day's usage as read from the store: a date label plus mobile, wifi and total amounts.
 * The amounts are boxed Doubles that stay null until set. A record from getUsageByDate never has
 * its date set.
 */
package com.welvirio.internetmeter.data;

public class MonthlyUsage {
    private String date;
    private Double mobile;
    private Double total;
    private Double wifi;

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getWifi() {
        return this.wifi;
    }

    public void setWifi(Double wifi) {
        this.wifi = wifi;
    }

    public Double getMobile() {
        return this.mobile;
    }

    public void setMobile(Double mobile) {
        this.mobile = mobile;
    }

    public Double getTotal() {
        return this.total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }
}
