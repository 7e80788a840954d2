/*
 * Accepts file names that end with the given suffix, compared case-sensitively; the directory
 * argument is ignored.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

final class SuffixFilter implements FilenameFilter {
    final String suffix;

    SuffixFilter(String _suffix) {
        this.suffix = _suffix;
    }

    public boolean accept(File dir, String filename) {
        return filename.endsWith(this.suffix);
    }
}
