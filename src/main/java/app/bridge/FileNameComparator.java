/*
 * Orders RalrirelFile objects by passing their getFileName values to a wrapped comparator.
 */
package app.bridge;

import java.util.Comparator;

import tech.pritafen.ralrirel.android.service.model.RalrirelFile;

public final class FileNameComparator implements Comparator<RalrirelFile> {
    /**
     * Raw type: it decides case handling and direction, and receives only the file names.
     */
    public final Comparator comparator;

    public FileNameComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public final int compare(RalrirelFile a, RalrirelFile b) {
        return this.comparator.compare(a.getFileName(), b.getFileName());
    }
}
