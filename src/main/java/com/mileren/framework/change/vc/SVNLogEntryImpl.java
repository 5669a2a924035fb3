/*
 * Adapts an SVNKit log entry to IVCLogEntry. The scalar getters pass straight through to the
 * wrapped entry, and the changed paths are rewrapped as SVNLogEntryPathImpl objects.
 */
package com.mileren.framework.change.vc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

public class SVNLogEntryImpl implements IVCLogEntry {

	private SVNLogEntry impl;

	public SVNLogEntryImpl(SVNLogEntry impl) {
		this.impl = impl;
	}
	@Override
	public String getAuthor() {
		return impl.getAuthor();
	}

	@Override
	public Collection<IVCLogEntryPath> getChangedPaths() {
		return translate(impl.getChangedPaths().values());
	}

	/**
	 * Builds a new list on every call, sized to the input and kept in the map's value order, so
	 * repeated getChangedPaths calls return distinct collections of fresh wrappers.
	 */
	private Collection<IVCLogEntryPath> translate(Collection<SVNLogEntryPath> values) {
		List<IVCLogEntryPath> res = new ArrayList<IVCLogEntryPath>(values.size());
		for (SVNLogEntryPath p : values) {
			res.add(new SVNLogEntryPathImpl(p));
		}
		return res;
	}

	@Override
	public Date getDate() {
		return impl.getDate();
	}

	@Override
	public String getMessage() {
		return impl.getMessage();
	}

	@Override
	public long getRevision() {
		return impl.getRevision();
	}

}
