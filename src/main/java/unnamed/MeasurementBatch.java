package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of files offered or granted for transfer.
 */
public final class MeasurementBatch
{
	public final List<FileEntry> entries = new ArrayList<>();
}
