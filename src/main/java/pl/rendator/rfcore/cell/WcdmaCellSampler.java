/*
 * Extends the GSM and LTE sampler with WCDMA cells. Each one is written to JSON with the same keys
 * as a GSM cell but with type wcdma, and a registered one fills the registration, cell id, LAC and
 * PSC metrics.
 */
package pl.rendator.rfcore.cell;

import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import org.json.JSONException;
import org.json.JSONObject;

public class WcdmaCellSampler extends GsmLteCellSampler {
    /**
     * Parent classes are tried first, so WCDMA is only tested after the GSM, CDMA and LTE checks
     * fail; a CDMA cell still ends up refused.
     */
    @Override
    protected boolean readCellJson(CellData cellData, JSONObject json, CellInfo cellInfo) {
        if (super.readCellJson(cellData, json, cellInfo)) {
            return true;
        }
        if (cellInfo instanceof CellInfoWcdma) {
            return readWcdmaInfo(cellData, json, (CellInfoWcdma)cellInfo);
        }
        return false;
    }

    private boolean readWcdmaInfo(CellData cellData, JSONObject json, CellInfoWcdma cellInfo) {
        CellIdentityWcdma identity = cellInfo.getCellIdentity();
        boolean inRegistration = cellInfo.isRegistered();
        if (inRegistration) {
            readWcdmaIdentity(cellData, identity);
        }
        // A JSONException is swallowed and the cell is still reported as read.
        try {
            putWcdma(json, inRegistration, identity, cellInfo.getCellSignalStrength());
        }
        catch(JSONException ex) {
        }
        return true;
    }

    protected void putWcdma(JSONObject json, boolean isCurrent, CellIdentityWcdma identity, CellSignalStrengthWcdma signalStrength) throws JSONException {
        if (isCurrent) {
            json.put("registered", true);
        }
        json.put("type", "wcdma");
        json.put("cid", identity.getCid());
        json.put("lac", identity.getLac());
        json.put("mcc", identity.getMcc());
        json.put("mnc", identity.getMnc());
        json.put("psc", identity.getPsc());
        json.put("asuLevel", signalStrength.getAsuLevel());
        json.put("dbm", signalStrength.getDbm());
    }

    protected void readWcdmaIdentity(CellData cellData, CellIdentityWcdma identity) {
        setRegistration(cellData, true);
        // WCDMA cell ids keep 28 bits like LTE, e.g. 0x1ABCDEF0 becomes 0x0ABCDEF0; the LAC keeps
        // 16.
        recordCellId(identity.getCid(), 0x0fffffff, cellData.getCidCi());
        recordCellId(identity.getLac(), 0xffff, cellData.getLacTac());
        cellData.getPsc().setBoth(identity.getPsc(), CellInfo.UNAVAILABLE);
    }
}
