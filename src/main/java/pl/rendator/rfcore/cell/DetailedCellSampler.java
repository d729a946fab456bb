/*
 * Adds the most detailed signal fields to each cell's JSON: timing advance for GSM, and CQI, RSRP,
 * RSRQ and RSSNR for LTE. These are written after every field the parent samplers put.
 */
package pl.rendator.rfcore.cell;

import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailedCellSampler extends RadioChannelSampler {
    @Override
    protected void putGsm(JSONObject json, boolean isCurrent, CellIdentityGsm identity, CellSignalStrengthGsm signalStrength) throws JSONException {
        super.putGsm(json, isCurrent, identity, signalStrength);
        json.put("timingAdvance", signalStrength.getTimingAdvance());
    }

    @Override
    protected void putLte(JSONObject json, boolean isCurrent, CellIdentityLte identity, CellSignalStrengthLte signalStrength) throws JSONException {
        super.putLte(json, isCurrent, identity, signalStrength);
        json.put("cqi", signalStrength.getCqi());
        json.put("rsrp", signalStrength.getRsrp());
        json.put("rsrq", signalStrength.getRsrq());
        json.put("rssnr", signalStrength.getRssnr());
    }
}
