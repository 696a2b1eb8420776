/*
 * Records whether a reward was earned for a zone, with amount always 1 and name empty as built.
 */
package com.veltanex.Model;

public class VeltaNexAdReward {

    ///報酬メッセージ
    private String name;
    ///ZoneId
    private String zoneId;
    ///報酬量
    private int amount;
    ///報酬の有無
    private boolean success;

    private boolean isSkipped;
    public boolean success() { return success;}
    public String name() { return name;}
    public String getZoneId() {return zoneId;}
    public int amount() { return amount;}
    public VeltaNexAdReward(boolean success, String id)
    {
        this.success = success;
        this.zoneId = id;
        this.name = "";
        this.amount = 1;
    }
    @Override
    public String toString()
    {
        // A successful reward for zone "z1" prints "z1:1".
        return success ? this.zoneId + ":" + this.amount : "no reward";
    }
}
