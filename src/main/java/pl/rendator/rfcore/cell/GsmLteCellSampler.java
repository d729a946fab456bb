/*
 * Turns GSM and LTE cell infos into JSON objects for the cell list, and copies the identity of the
 * registered cell into the CellData metrics. For each cell, the read method first updates the
 * metrics when the cell is registered, then a put method writes its JSON. Subclasses extend the
 * put and read-identity methods by calling super first and then adding fields. CDMA cells are
 * refused, so they never enter the list.
 */
package pl.rendator.rfcore.cell;

import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;

import org.json.JSONException;
import org.json.JSONObject;

public class GsmLteCellSampler extends BaseCellSampler {
    /**
     * Asks the parent first, which refuses every cell, then tests the concrete class; WCDMA and
     * unknown classes return false here.
     */
    @Override
    protected boolean readCellJson(CellData cellData, JSONObject json, CellInfo cellInfo) {
        if (super.readCellJson(cellData, json, cellInfo)) {
            return true;
        }
        if (cellInfo instanceof CellInfoGsm) {
            return readGsmInfo(cellData, json, (CellInfoGsm)cellInfo);
        }
        if (cellInfo instanceof CellInfoCdma) {
            return readCdmaInfo(cellData, json, (CellInfoCdma)cellInfo);
        }
        if (cellInfo instanceof CellInfoLte) {
            return readLteInfo(cellData, json, (CellInfoLte)cellInfo);
        }
        return false;
    }

    /**
     * Refuses every CDMA cell, so such cells add no JSON and do not count as read.
     */
    protected boolean readCdmaInfo(CellData cellData, JSONObject json, CellInfoCdma cellInfo) {
        return false;
    }

    /**
     * Returns true even when putLte throws, so a partly filled JSON object is still added to the
     * list.
     */
    protected boolean readLteInfo(CellData cellData, JSONObject json, CellInfoLte cellInfo) {
        CellIdentityLte identity = cellInfo.getCellIdentity();
        boolean registered = cellInfo.isRegistered();
        if (registered) {
            readLteIdentity(cellData, identity);
        }
        try {
            putLte(json, registered, identity, cellInfo.getCellSignalStrength());
        }
        catch(JSONException ex) {
        }
        return true;
    }

    /**
     * The registered key is written only for the serving cell; for other cells it is absent rather
     * than false.
     */
    protected void putLte(JSONObject json, boolean isCurrent, CellIdentityLte identity, CellSignalStrengthLte signalStrength) throws JSONException {
        if (isCurrent) {
            json.put("registered", true);
        }
        json.put("type", "lte");
        json.put("ci", identity.getCi());
        json.put("mcc", identity.getMcc());
        json.put("mnc", identity.getMnc());
        json.put("pci", identity.getPci());
        json.put("tac", identity.getTac());
        json.put("asuLevel", signalStrength.getAsuLevel());
        json.put("dbm", signalStrength.getDbm());
        json.put("timingAdvance", signalStrength.getTimingAdvance());
    }

    private boolean readGsmInfo(CellData cellData, JSONObject json, CellInfoGsm cellInfo) {
        CellIdentityGsm identity = cellInfo.getCellIdentity();
        boolean registered = cellInfo.isRegistered();
        if (registered) {
            readGsmIdentity(cellData, identity);
        }
        try {
            putGsm(json, registered, identity, cellInfo.getCellSignalStrength());
        }
        catch(JSONException ex) {
        }
        return true;
    }

    protected void putGsm(JSONObject json, boolean isCurrent, CellIdentityGsm identity, CellSignalStrengthGsm signalStrength) throws JSONException {
        if (isCurrent) {
            json.put("registered", true);
        }
        json.put("type", "gsm");
        json.put("cid", identity.getCid());
        json.put("lac", identity.getLac());
        json.put("mcc", identity.getMcc());
        json.put("mnc", identity.getMnc());
        json.put("psc", identity.getPsc());
        json.put("asuLevel", signalStrength.getAsuLevel());
        json.put("dbm", signalStrength.getDbm());
    }

    /**
     * setRegistration must run first because it resets fields that overriding methods fill after
     * this call returns.
     */
    protected void readGsmIdentity(CellData cellData, CellIdentityGsm identity) {
        setRegistration(cellData, true);
        recordCellId(identity.getCid(), 0xffff, cellData.getCidCi());
        recordCellId(identity.getLac(), 0xffff, cellData.getLacTac());
    }

    /**
     * LTE cell ids are masked to 28 bits, e.g. 0x1ABCDEF0 becomes 0x0ABCDEF0, while the TAC keeps
     * 16 bits.
     */
    protected void readLteIdentity(CellData cellData, CellIdentityLte lteIdentity) {
        setRegistration(cellData, true);
        recordCellId(lteIdentity.getCi(), 0x0fffffff, cellData.getCidCi());
        recordCellId(lteIdentity.getTac(), 0xffff, cellData.getLacTac());
        // Set after setRegistration, which has just reset PCI.
        cellData.getPci().setBoth(lteIdentity.getPci(), CellInfo.UNAVAILABLE);
    }

    /**
     * Every caller shown passes true, so LTE and WCDMA cells also raise the GSM flag. The
     * radio-specific fields are reset so that values from a previously registered cell of another
     * type do not linger.
     */
    protected void setRegistration(CellData cellData, boolean isGsm) {
        cellData.getGsm().setSingle(isGsm);
        cellData.getCdma().setSingle(!isGsm);

        cellData.getPci().setInvalid(CellInfo.UNAVAILABLE);
        cellData.getPsc().setInvalid(-1);
        cellData.getBandwidth().setInvalid(CellInfo.UNAVAILABLE);
        cellData.getBsic().setInvalid(CellInfo.UNAVAILABLE);
        cellData.getArfcn().setInvalid(CellInfo.UNAVAILABLE);
    }
}
