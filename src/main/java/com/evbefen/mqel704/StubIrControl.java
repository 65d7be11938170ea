package com.evbefen.mqel704;

/**
 * Chosen for one board in IrisCamera.open. start and stop do nothing.
 */
final class StubIrControl implements IRControl {
    final IrisCamera owner;

    StubIrControl(IrisCamera owner) {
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
