/*
 * Fills a CellData from either a legacy GSM or CDMA cell location or a list of CellInfo objects.
 * readLocation sends the location to a handler chosen by its concrete class. readCellInfo turns
 * each cell into a JSON object through the overridable readCellJson and stores the resulting
 * array. It then sets a flag so that the next non-null location update is dropped and does not
 * overwrite what the cell list wrote. The base readCellJson refuses every cell, so with this class
 * alone readCellInfo always returns false.
 */
package pl.rendator.rfcore.cell;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rendator.rfcore.signal.Metric;

public class BaseCellSampler implements CellSampler {
    // Set once cell info was read, so the next location update is ignored.
    private boolean skipNextLocation = false;

    /**
     * A null location returns false before the flag is checked, so the flag stays set until a
     * non-null location arrives.
     */
    @Override
    public final boolean readLocation(CellData cellData, CellLocation cellLocation) {
        if (cellLocation == null) {
            return false;
        }
        if (skipNextLocation) {
            skipNextLocation = false;
            return false;
        }
        return dispatchLocation(cellData, cellLocation);
    }

    /**
     * Only GSM and CDMA locations are handled; any other class returns false and leaves cellData
     * unchanged.
     */
    protected boolean dispatchLocation(CellData cellData, CellLocation cellLocation) {
        if (cellLocation instanceof GsmCellLocation) {
            return readGsm(cellData, (GsmCellLocation) cellLocation);
        }
        if (cellLocation instanceof CdmaCellLocation) {
            return readCdma(cellData, (CdmaCellLocation) cellLocation);
        }
        return false;
    }

    /**
     * Returns true only when at least one cell produced JSON, and only then is the next location
     * update skipped.
     */
    @Override
    public final boolean readCellInfo(CellData cellData, List<CellInfo> list, List<NeighboringCellInfo> neighbours) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        if (readCellInfos(cellData, list)) {
            skipNextLocation = true;
            return true;
        }
        return false;
    }

    /**
     * Returns false for every cell; subclasses call this first and then test their own cell
     * classes.
     */
    protected boolean readCellJson(CellData cellData, JSONObject json, CellInfo cellInfo) {
        return false;
    }

    /**
     * Null, negative and CellInfo.UNAVAILABLE values go to setInvalid. Otherwise the value is
     * passed together with its masked form, e.g. 0x12345 with mask 0xffff gives 0x2345.
     */
    public static void recordCellId(Integer value, Integer mask, Metric<Integer, Integer> metric) {
        if (value == null || value < 0 || value == CellInfo.UNAVAILABLE) {
            metric.setInvalid(value);
        } else {
            metric.setRawValue(value, value & mask);
        }
    }

    private boolean readCdma(CellData cellData, CdmaCellLocation cdmaCellLocation) {
        cellData.getGsm().setSingle(false);
        cellData.getCdma().setSingle(true);
        cellData.getBaseStationId().setBoth(cdmaCellLocation.getBaseStationId(), -1);
        cellData.getNetworkId().setBoth(cdmaCellLocation.getNetworkId(), -1);
        cellData.getSystemId().setBoth(cdmaCellLocation.getSystemId(), -1);
        return true;
    }

    /**
     * Marks the cell as GSM, masks CID and LAC to 16 bits, and resets PCI, bandwidth, BSIC and
     * ARFCN, which this location type does not carry.
     */
    private boolean readGsm(CellData cellData, GsmCellLocation gsmCellLocation) {
        cellData.getGsm().setSingle(true);
        cellData.getCdma().setSingle(false);
        recordCellId(gsmCellLocation.getCid(), 0xffff, cellData.getCidCi());
        recordCellId(gsmCellLocation.getLac(), 0xffff, cellData.getLacTac());
        cellData.getPsc().setBoth(gsmCellLocation.getPsc(), -1);
        cellData.getPci().setInvalid(CellInfo.UNAVAILABLE);
        cellData.getBandwidth().setInvalid(CellInfo.UNAVAILABLE);
        cellData.getBsic().setInvalid(CellInfo.UNAVAILABLE);
        cellData.getArfcn().setInvalid(CellInfo.UNAVAILABLE);
        return true;
    }

    /**
     * Null entries are skipped. The stored array is replaced only when some cell was accepted;
     * otherwise the previous cells stay in cellData.
     */
    private boolean readCellInfos(CellData cellData, List<CellInfo> list) {
        JSONArray cells = new JSONArray();
        boolean result = false;
        for (CellInfo info : list) {
            if (info == null) {
                continue;
            }
            JSONObject json = new JSONObject();
            if (readCellJson(cellData, json, info)) {
                result = true;
                cells.put(json);
            }
        }
        if (result) {
            cellData.setCells(cells);
            return true;
        }
        return false;
    }
}
