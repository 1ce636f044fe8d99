/*
 * Event action with no payload of its own; it only supplies its struct type id to EventAction's
 * serialization.
 */
package com.cymenex.UIStructs;

public class StopVibrationAction extends EventAction
{
    public StopVibrationAction(Event triggerEvent)
    {
        super(triggerEvent);
    }

    protected short getStructId()
    {
        return StructType.STOP_VIBRATION_ACTION.id();
    }
}
