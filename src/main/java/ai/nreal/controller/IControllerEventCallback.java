/*
 * Bundle keys and callbacks through which controllers deliver data and battery events.
 */
package ai.nreal.controller;

import android.os.Bundle;

public interface IControllerEventCallback {
    public static final String DATA_EVENT = "data_event";
    public static final String BATT_EVENT = "batt_event";

    public void on3DFEvent(Bundle bundle);

    public void onBattaryEvent(Bundle bundle);
}
