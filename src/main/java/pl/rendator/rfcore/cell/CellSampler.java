/*
 * Contract for filling a CellData from a legacy location or a cell info list, reporting whether
 * anything was read.
 */
package pl.rendator.rfcore.cell;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;

import java.util.List;

public interface CellSampler {
    boolean readLocation(CellData cellData, CellLocation cellLocation);
    boolean readCellInfo(CellData cellData, List<CellInfo> list, List<NeighboringCellInfo> neighbours);
}
