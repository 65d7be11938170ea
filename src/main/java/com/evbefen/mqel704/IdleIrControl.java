package com.evbefen.mqel704;

/**
 * Chosen for one manufacturer in IrisCamera.open. start and stop do nothing.
 */
final class IdleIrControl implements IRControl {
    final IrisCamera owner;

    IdleIrControl(IrisCamera owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#start()
     */
    @Override
    public final void start() {

    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#stop()
     */
    @Override
    public final void stop() {

    }

}
