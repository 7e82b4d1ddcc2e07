/*
 * Holds the running count and the update-needed flag of a knowledge load, which callers read back
 * after it finishes.
 */
package com.jaldeza.context.engine.knowledge;

public class ContextKnowledgeLoaderResponse {

    private int count = 0;
    private boolean updateNeeded = false;

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public boolean getUpdateNeeded() {
        return updateNeeded;
    }

    public int incrementCounter() {
        // A count of -1 acts as a reset marker, so the next increment gives 1 rather than 0.
        if (count == -1) {
            count = 1;
        } else {
            count++;
        }
        return count;
    }

    public void setUpdateNeeded(final boolean updateNeeded) {
        this.updateNeeded = updateNeeded;
    }

}
