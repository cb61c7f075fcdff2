/*
 * Plain holder of three ints: point, behavior and operatePerDay.
 */
package com.ximalaya.subting.android.model.setting;

public class ScoreConfig {

    public int point;
    public int behavior;
    public int operatePerDay;
}
