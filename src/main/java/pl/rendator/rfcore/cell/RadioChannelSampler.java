/*
 * Adds radio channel numbers to both outputs: ARFCN, EARFCN or UARFCN in each cell's JSON, and in
 * the CellData ARFCN metric for the registered cell, plus the GSM BSIC. Each override runs the
 * parent method first and then adds its own fields.
 */
package pl.rendator.rfcore.cell;

import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioChannelSampler extends WcdmaCellSampler {
    @Override
    protected void putGsm(JSONObject json, boolean isCurrent, CellIdentityGsm identity, CellSignalStrengthGsm signalStrength) throws JSONException {
        super.putGsm(json, isCurrent, identity, signalStrength);
        json.put("arfcn", identity.getArfcn());
        json.put("bsic", identity.getBsic());
    }

    @Override
    protected void putLte(JSONObject json, boolean isCurrent, CellIdentityLte identity, CellSignalStrengthLte signalStrength) throws JSONException {
        super.putLte(json, isCurrent, identity, signalStrength);
        json.put("earfcn", identity.getEarfcn());
    }

    @Override
    protected void putWcdma(JSONObject json, boolean isCurrent, CellIdentityWcdma identity, CellSignalStrengthWcdma signalStrength) throws JSONException {
        super.putWcdma(json, isCurrent, identity, signalStrength);
        json.put("uarfcn", identity.getUarfcn());
    }

    /**
     * ARFCN and BSIC are written after super because the parent's setRegistration resets both.
     */
    @Override
    protected void readGsmIdentity(CellData cellData, CellIdentityGsm identity) {
        super.readGsmIdentity(cellData, identity);
        cellData.getArfcn().setBoth(identity.getArfcn(), CellInfo.UNAVAILABLE);
        // BSIC keeps its low six bits, e.g. 70 (0x46) becomes 6.
        recordCellId(identity.getBsic(), 0x3f, cellData.getBsic());
    }

    @Override
    protected void readLteIdentity(CellData cellData, CellIdentityLte identity) {
        super.readLteIdentity(cellData, identity);
        cellData.getArfcn().setBoth(identity.getEarfcn(), CellInfo.UNAVAILABLE);
    }

    /**
     * WCDMA channel numbers share the ARFCN metric with GSM and LTE.
     */
    @Override
    protected void readWcdmaIdentity(CellData cellData, CellIdentityWcdma identity) {
        super.readWcdmaIdentity(cellData, identity);
        cellData.getArfcn().setBoth(identity.getUarfcn(), CellInfo.UNAVAILABLE);
    }
}
