package de.talnolor.android;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

// Class that makes sure that only files matching the given pattern are found
final class PatternFileFilter implements FilenameFilter {
    final Pattern pattern;

    PatternFileFilter(Pattern p) {
        pattern = p;
    }

    @Override
    public boolean accept(File dir, String name) {
        // find() accepts a match anywhere in the name, not only the whole name.
        return pattern.matcher(name).find();
    }
}
