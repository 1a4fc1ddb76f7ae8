/*
 * Wraps a native transfer as a ConnectionSection whose getType returns 3.
 */
package de.talnolor.android;

import de.talnolor.jni.HTransfer;

public class TransferItem extends ConnectionSection {

	public TransferItem(HTransfer transfer) {
		super(transfer);
	}

	@Override
	public int getType() {
		return 3;
	}

}
