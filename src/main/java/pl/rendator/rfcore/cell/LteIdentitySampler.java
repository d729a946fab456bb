/*
 * Extends the detailed sampler with an LTE identity override that only delegates upward.
 */
package pl.rendator.rfcore.cell;

import android.telephony.CellIdentityLte;

public class LteIdentitySampler extends DetailedCellSampler {
    @Override
    protected void readLteIdentity(CellData cellData, CellIdentityLte identity) {
        super.readLteIdentity(cellData, identity);
    }
}
