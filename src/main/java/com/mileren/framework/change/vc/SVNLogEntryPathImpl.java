/*
 * Adapts one SVNKit changed-path record to IVCLogEntryPath; each getter hands back the wrapped
 * record's value unchanged.
 */
package com.mileren.framework.change.vc;

import org.tmatesoft.svn.core.SVNLogEntryPath;

public class SVNLogEntryPathImpl implements IVCLogEntryPath {

    private SVNLogEntryPath impl;

    public SVNLogEntryPathImpl(SVNLogEntryPath impl) {
        this.impl = impl;
    }

    @Override
    public String getCopyPath() {
        return impl.getCopyPath();
    }

    @Override
    public long getCopyRevision() {
        return impl.getCopyRevision();
    }

    @Override
    public String getPath() {
        return impl.getPath();
    }

    @Override
    public char getType() {
        return impl.getType();
    }

}
