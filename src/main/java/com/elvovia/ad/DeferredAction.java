/*
 * Adapts a controller to Runnable, so that its action can be queued and performed later by any
 * executor.
 */
package com.elvovia.ad;

/** Performs the controller's action when run. */
public final class DeferredAction implements Runnable {
    public final AdController controller;

    public DeferredAction(AdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.performAction();
    }
}
