// Stand-in for the weather that the awareness service hands in: a temperature in degrees Celsius and its conditions.
package com.google.android.gms.awareness.state;

public class PlainWeather implements Weather {

    private final float celsius;
    private final int[] conditions;

    public PlainWeather(float celsius, int... conditions) {
        this.celsius = celsius;
        this.conditions = conditions;
    }

    @Override
    public int[] getConditions() {
        return conditions;
    }

    @Override
    public float getTemperature(int unit) {
        return unit == 1 ? celsius * 9 / 5 + 32 : celsius;
    }
}
