/*
 * Reports a local file's modification time by asking the file system directly each time it is
 * called.
 */
package com.jaldeza.context.resource;

import com.jaldeza.context.resource.api.ResourceInfo;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileInfo implements ResourceInfo {
    private static final Logger LOG = LoggerFactory.getLogger(FileInfo.class);
    private static final long serialVersionUID = 6741444234235349365L;
    private final File file;

    public FileInfo(File file){
        this.file = file;
    }

    @Override
    public long getLastModified() {
        // File.lastModified returns 0 when the file does not exist or an I/O error occurs.
        long lastModified = file.lastModified();
        LOG.debug("File {} last modified = {}",file, lastModified);
        return lastModified;
    }


}
