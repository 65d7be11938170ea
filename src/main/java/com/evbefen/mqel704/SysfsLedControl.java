package com.evbefen.mqel704;

import java.io.IOException;

/**
 * Drives the IR LED through its sysfs brightness file, using shell commands run one after another.
 */
final class SysfsLedControl implements IRControl {
    final IrisCamera owner;

    SysfsLedControl(IrisCamera owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#start()
     */
    @Override
    public final void start() {
        // Each command runs in its own shell and is waited for before the next. A failure is only
        // logged, and the next command still runs. Exit status is never read.
        try {
            String[] command = { "/system/bin/sh", "-c", "setenforce 0" };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        try {
            String[] command = { "/system/bin/sh", "-c",
                    "chmod u+w /sys/class/leds/ir-led/brightness" };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        try {
            String[] command = { "/system/bin/sh", "-c",
                    "echo 120 > /sys/class/leds/ir-led/brightness" };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#stop()
     */
    @Override
    public final void stop() {
        // Writing 0 to the brightness file is the off state. Then enforcement, switched off by
        // start, is switched on again.
        try {
            String[] command = { "/system/bin/sh", "-c",
                    "echo 0 > /sys/class/leds/ir-led/brightness" };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        try {
            String[] command = { "/system/bin/sh", "-c", "setenforce 1" };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
