package com.evbefen.mqel704;

import java.io.IOException;

/**
 * Drives a flash through a sysfs file with shell commands: 5 on start and -1 on stop, which also
 * switches enforcement, off since start, on again.
 */
final class MeizuFlashControl implements IRControl {
    final IrisCamera owner;

    MeizuFlashControl(IrisCamera owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.evbefen.mqel704.IRControl#start()
     */
    @Override
    public final void start() {
        // Commands run in turn, each waited for. Each IOException is only logged, and exit status is
        // never checked.
        try {
            String[] command = { "/system/bin/sh", "-c", "setenforce 0" };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        try {
            String[] command = { "/system/bin/sh", "-c",
                    "chmod u+w /sys/class/meizu/dual_flash/sub_flash1" };
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        try {
            String[] command = { "/system/bin/sh", "-c",
                    "echo 5 > /sys/class/meizu/dual_flash/sub_flash1" };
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
        try {
            String[] command = { "/system/bin/sh", "-c",
                    "echo -1 > /sys/class/meizu/dual_flash/sub_flash1" };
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
