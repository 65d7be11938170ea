package com.evbefen.mqel704;

import android.content.Intent;

/**
 * Chosen for one board when the camera id is above 1. Sends a broadcast for on and for off, and
 * gets no reply about whether the light changed.
 */
final class IrLedBroadcastControl implements IRControl {
    final IrisCamera owner;

    IrLedBroadcastControl(IrisCamera owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#start()
     */
    @Override
    public final void start() {
        Intent broadCastIntent = new Intent("com.sim.cit.irled_switch");
        broadCastIntent.putExtra("irled_switch", "on");
        owner.mContext.sendBroadcast(broadCastIntent);

    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#stop()
     */
    @Override
    public final void stop() {
        Intent broadCastIntent = new Intent("com.sim.cit.irled_switch");
        broadCastIntent.putExtra("irled_switch", "off");
        owner.mContext.sendBroadcast(broadCastIntent);
    }
}
