/*
 * Looks up the Spring-managed ImageTransformationManager on first request and returns that same
 * instance on every later call.
 */
package com.jaldeza.context.image.transformation.managers;

import com.jaldeza.context.engine.SpringBeans;

/**
 * The Spring factory used to create the ImageTransformationManager.
 *
 */
public class ImageTransformationManagerFactory {

    /**
     * Volatile, so the unlocked null check in the getter sees a reference assigned inside the
     * synchronized initializer.
     */
    private volatile ImageTransformationManager imageTransformationManager;

    private synchronized void initTransformationManager() {
        // This second check under the lock stops two threads that both saw null from fetching the
        // bean twice.
        if (imageTransformationManager == null) {
            this.imageTransformationManager = new SpringBeans().getApplicationContext()
                    .getBean(ImageTransformationManager.class);
        }
    }

    public ImageTransformationManager getImageTransformationManager() {
        if (imageTransformationManager == null) {
            initTransformationManager();
        }
        return imageTransformationManager;
    }

}
