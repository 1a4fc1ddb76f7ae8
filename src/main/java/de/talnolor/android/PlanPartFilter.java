package de.talnolor.android;

import java.io.File;
import java.io.FilenameFilter;

// class that makes sure that only files ending with .001 are found
final class PlanPartFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		// Accepts only the first part, so one merge starts per split file.
		return name.endsWith(".001");
	}
}
