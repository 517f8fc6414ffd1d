/*
 * Wraps the uniBIN of one element, which ExportPoster passes to SyncManager.triggerExport as the
 * export filter.
 */
package de.lanvevik.wbpro.export;

public class ExportFilter {

	private String uniBIN;

	public ExportFilter(String uniBIN) {
		super();
		this.uniBIN = uniBIN;
	}

}
