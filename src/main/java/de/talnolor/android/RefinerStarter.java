/*
 * Starts refining at once when the refiner needs no loading; otherwise it runs a StationLoadTask
 * for the refiner.
 */
package de.talnolor.android;

/**
 * A handler for refining requests.
 */
class RefinerStarter implements Runnable {
    final RequestRefiner refiner;

    /**
     * Constructs a new RefinerStarter.
     */
    RefinerStarter(RequestRefiner requestRefiner) {
        this.refiner = requestRefiner;
    }

    @Override
    public void run() {
        if (!refiner.isLoadingNeeded()) {
            refiner.startRefining();
        } else {
            new StationLoadTask(refiner).execute();
        }
    }
}
