package com.elbevo.android.common.eventbus;

import de.greenrobot.event.EventBus;

/**
 * These are three separate buses, so an event posted on one never reaches subscribers of another.
 */
public class Notify {

    public static final EventBus Exception = new EventBus();

    // Deliver data to components
    public static final EventBus Data = new EventBus();

    // Send action to components
    public static final EventBus Action = new EventBus();
}
