/*
 * Buffers tag reads that the LLRP library passes to messageReceived, so other threads can poll
 * them. messageReceived appends each TagReportData of every RO_ACCESS_REPORT to a FIFO list unless
 * suspended, and getReadTag takes the oldest entry. errorOccured stores the latest error text and
 * a flag that hasErrorOccured reads and clears in one step. Separate locks guard the list, the
 * suspend flag and the error state.
 */
package com.motorola.rfid;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.types.LLRPMessage;

public class LLRPMessageHandler implements LLRPEndpoint {

	private List<TagReportData> tagDataList;
	private boolean isSuspended;
	private String errorString;
	private boolean bHasErrorOccured;
	private final Object tagDataListLock = new Object();
	private final Object suspendLock = new Object();
	private final Object errorOccuredLock = new Object();

	LLRPMessageHandler() {
		tagDataList = Collections.synchronizedList(new LinkedList<TagReportData>());
		isSuspended = false;
		errorString = null;
		bHasErrorOccured = false;
	}

	public String getErrorString () {
		synchronized(errorOccuredLock) {
			return errorString;
		}
	}

	/**
	 * Several errors before a check give one true, with errorString holding the last message; the
	 * next call returns false until errorOccured runs again.
	 */
	public boolean hasErrorOccured () {
		synchronized(errorOccuredLock) {
			if (bHasErrorOccured) {
				bHasErrorOccured = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the list is empty, otherwise removes and returns the oldest tag.
	 */
	public TagReportData getReadTag() {
		synchronized(tagDataListLock) {
			if (tagDataList.size() > 0) {
				return tagDataList.remove(0);
			}
		}			
		return null;
	}

	public Integer getSize() {
		synchronized(tagDataListLock) {
			return tagDataList.size();
		}
	}

	public void suspend() {
		synchronized(suspendLock) {
			isSuspended = true;	
		}
	}

	public void resume() {
		synchronized(suspendLock) {
			isSuspended = false;	
		}
	}

	public void clearTagList() {
		synchronized(tagDataListLock) {
			if (tagDataList.size() > 0) {
				tagDataList.clear();
			}
		}
	}

	public void messageReceived(LLRPMessage msg) {
		synchronized(suspendLock) {
			// Reports that arrive while suspended are dropped, not queued for later.
			if (isSuspended) {
				return;
			}
		}

		if ("READER_EVENT_NOTIFICATION".equals(msg.getName())) {

		}

		if("RO_ACCESS_REPORT".equals(msg.getName())) {
			RO_ACCESS_REPORT tagreport=(RO_ACCESS_REPORT)msg;
			ListIterator<TagReportData> it=tagreport.getTagReportDataList().listIterator();

			while(it.hasNext()) {            	
				TagReportData tagdata=it.next();
				synchronized(tagDataListLock) {
					tagDataList.add(tagdata);
				}
			}
		}
	}

	public void errorOccured(String message) {
		synchronized (errorOccuredLock) {
			errorString = new String(message);
			bHasErrorOccured = true;
		}
	}
}
