// Stand-in for Google Play services' weather state, which Maven Central does not serve: only what the
// connection bar calls. The awareness service that hands in a Weather is not rebuilt; PlainWeather holds one.
package com.google.android.gms.awareness.state;

public interface Weather {

    int CONDITION_UNKNOWN = 0;
    int CONDITION_CLEAR = 1;
    int CONDITION_FOGGY = 2;
    int CONDITION_HAZY = 3;
    int CONDITION_CLOUDY = 4;
    int CONDITION_WINDY = 5;
    int CONDITION_RAINY = 6;
    int CONDITION_SNOWY = 7;
    int CONDITION_STORMY = 8;
    int CONDITION_ICY = 9;

    int[] getConditions();

    // Unit 1 gives degrees Fahrenheit, any other unit degrees Celsius.
    float getTemperature(int unit);
}
