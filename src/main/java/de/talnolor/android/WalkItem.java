/*
 * Wraps a native walk as a ConnectionSection whose getType returns 1.
 */
package de.talnolor.android;

import de.talnolor.jni.HWalk;

public class WalkItem extends ConnectionSection {

	public WalkItem(HWalk walk) {
		super(walk);
	}
	
	@Override
	public int getType() {
		return 1;
	}

}
