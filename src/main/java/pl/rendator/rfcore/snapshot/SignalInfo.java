/*
 * Turns an Android SignalStrength into named metrics for CDMA, EVDO, GSM, LTE and an overall
 * strength, range-checking raw values so out-of-range readings go through setInvalid instead of
 * being stored as valid. The CDMA, EVDO and GSM values come from public SignalStrength getters;
 * the LTE values and overall dBm are read by reflection, using a field map and method handle
 * resolved once in the static initializer. isChanged compares two instances on six raw values, and
 * pickBest chooses one metric to stand for the current network.
 */
package pl.rendator.rfcore.snapshot;

import android.telephony.SignalStrength;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import pl.rendator.rfcore.analytics.AnalyticsHelper;
import pl.rendator.rfcore.analytics.ReflectionUtils;
import pl.rendator.rfcore.snapshot.signal.BitErrorRateMetric;
import pl.rendator.rfcore.signal.Metric;
import pl.rendator.rfcore.signal.RawMetric;
import pl.rendator.rfcore.signal.RsrpMetric;
import pl.rendator.rfcore.signal.RsrqMetric;
import pl.rendator.rfcore.signal.RssiMetric;

public class SignalInfo {
    public static final String TAG = SignalInfo.class.getSimpleName();

    /**
     * Declared fields of SignalStrength keyed by name, built once per class load; a name the
     * platform lacks gives null from get.
     */
    private static Map<String, Field> fieldsByName;
    private static Method getDbmMethod;

    static {
        Field[] arrayOfField = SignalStrength.class.getDeclaredFields();
        fieldsByName = new HashMap<String, Field>();
        for (Field f : arrayOfField) {
            fieldsByName.put(f.getName(), f);
        }

        // Looked up once; every fromSignalStrength call reuses this handle.
        getDbmMethod = ReflectionUtils.findMethod(SignalStrength.class, "getDbm");
    }

    /**
     * CDMA RSSI
     */
    private RawMetric<Integer> cdmaRssi = new RawMetric<Integer>("CDMA RSSI", "dBm");
    /**
     * CDMA Ec/Io
     */
    private Metric<Integer, Double> cdmaEcIo = new Metric<Integer, Double>("CDMA Ec/Io ", "dB");
    private RawMetric<Integer> evdoRssi = new RawMetric<Integer>("EVDO RSSI", "dBm");
    /**
     * EVDO Ec/Io.
     */
    private RawMetric<Integer> evdoEcIo = new RawMetric<Integer>("EVDO Ec/Io", "dB");
    /**
     * Evdo signal noise ratio.
     */
    private RawMetric<Integer> evdoSnr = new RawMetric<Integer>("EVDO SNR", "dB");
    private RssiMetric gsmStrength = new RssiMetric("GSM signal strength");
    /**
     * GSM bit error rate
     */
    private BitErrorRateMetric gsmBitErrorRate = new BitErrorRateMetric("GSM bit error rate");
    /**
     * Whether the platform reports a GSM-family network; pickBest uses it to choose between the
     * GSM/LTE branch and the CDMA/EVDO branch.
     */
    private RawMetric<Boolean> gsmFlag = new RawMetric<Boolean>("Is GSM", null);
    private RssiMetric lteStrength = new RssiMetric("LTE signal strength");
    private RawMetric<Integer> lteRssnr = new RawMetric<Integer>("LTE RSSNR", "dB");
    private RsrpMetric lteRsrp = new RsrpMetric("LTE RSRP");
    private RsrqMetric lteRsrq = new RsrqMetric("LTE RSRQ");
    private RawMetric<Integer> lteCqi = new RawMetric<Integer>("LTE CQI", "?");

    /**
     * Overall strength from the reflected getDbm call; pickBest prefers it over every other
     * metric.
     */
    private RawMetric<Integer> strength = new RawMetric<Integer>("Strength", "dBm");

    private SignalInfo() {
    }

    public static SignalInfo fromSignalStrength(SignalStrength signalStrength) {
        SignalInfo res = SignalInfo.create();
        // A null input yields an instance with no metric set.
        if (signalStrength == null) {
            return res;
        }

        res.updateCdma(signalStrength.getCdmaDbm(), signalStrength.getCdmaEcio());
        res.updateEvdo(signalStrength.getEvdoDbm(), signalStrength.getEvdoEcio(), signalStrength.getEvdoSnr());
        res.updateGsm(signalStrength.getGsmSignalStrength(), signalStrength.getGsmBitErrorRate(), signalStrength.isGsm());
        // These LTE values come from fields looked up by name in fieldsByName, so what is read
        // depends on the fields this platform's SignalStrength declares.
        res.updateLte(
                getLteSignalStrength(signalStrength),
                ReflectionUtils.readIntegerField(fieldsByName.get("mLteCqi"), signalStrength),
                ReflectionUtils.readIntegerField(fieldsByName.get("mLteRssnr"), signalStrength),
                ReflectionUtils.readIntegerField(fieldsByName.get("mLteRsrq"), signalStrength),
                ReflectionUtils.readIntegerField(fieldsByName.get("mLteRsrp"), signalStrength));

        // Overall dBm comes from the reflected getDbm call, with -1 as setBoth's second argument.
        res.strength.setBoth(ReflectionUtils.invokeIntegerMethod(getDbmMethod, signalStrength), -1);

        return res;
    }

    /**
     * Accepts -120 to 0 dBm inclusive: -85 is stored with setSingle, while 5, -121 or null are
     * passed to setInvalid instead.
     */
    private static void storeRssi(Integer rssi, RawMetric<Integer> oo) {
        if (rssi == null || rssi > 0 || rssi < -120) {
            oo.setInvalid(rssi);
        } else {
            oo.setSingle(rssi);
        }
    }

    /**
     * Returns false when there is no new reading and true when there is no previous one; otherwise
     * true as soon as the overall, LTE RSRP, GSM, LTE, CDMA or EVDO strength raw values differ, in
     * that order. A change only in Ec/Io, SNR, RSRQ, RSSNR, CQI or bit error rate gives false.
     */
    public static boolean isChanged(SignalInfo prev, SignalInfo sig) {
        if (sig == null) return false;
        if (prev == null) return true;

        if (!AnalyticsHelper.safeEquals(sig.getStrength().getRawValue(), prev.getStrength().getRawValue())) return true;
        if (!AnalyticsHelper.safeEquals(sig.getLteRsrp().getRawValue(), prev.getLteRsrp().getRawValue())) return true;
        if (!AnalyticsHelper.safeEquals(sig.getGsmStrength().getRawValue(), prev.getGsmStrength().getRawValue())) return true;
        if (!AnalyticsHelper.safeEquals(sig.getLteStrength().getRawValue(), prev.getLteStrength().getRawValue())) return true;
        if (!AnalyticsHelper.safeEquals(sig.getCdmaRssi().getRawValue(), prev.getCdmaRssi().getRawValue())) return true;
        if (!AnalyticsHelper.safeEquals(sig.getEvdoRssi().getRawValue(), prev.getEvdoRssi().getRawValue())) return true;

        return false;
    }

    public static Integer getLteSignalStrength(SignalStrength signalStrength) {
        return ReflectionUtils.readIntegerField(fieldsByName.get("mLteSignalStrength"), signalStrength);
    }

    public static SignalInfo create() {
        return new SignalInfo();
    }

    public RawMetric<Integer> getCdmaRssi() {
        return cdmaRssi;
    }

    public void updateCdmaRssi(Integer cdmaRssi) {
        storeRssi(cdmaRssi, this.cdmaRssi);
    }

    public void updateCdma(Integer cdmaRssi, Integer cdmaEcIo){
        this.updateCdmaRssi(cdmaRssi);
        this.updateCdmaEcIo(cdmaEcIo);
    }

    /**
     * GSM strength goes through setAsu, so ASU handling lies in RssiMetric; bit error rate and the
     * GSM flag are stored without a range check.
     */
    public void updateGsm(Integer gsmAsu, Integer gsmBitErrorRate, Boolean isGsm){
        gsmStrength.setAsu(gsmAsu);
        this.gsmBitErrorRate.setSingle(gsmBitErrorRate);
        gsmFlag.setSingle(isGsm);
    }

    public void updateEvdo(Integer evdoRssi, Integer evdoEcIo, Integer evdoSnr){
        this.updateEvdoRssi(evdoRssi);
        this.updateEvdoEcIo(evdoEcIo);
        this.updateEvdoSnr(evdoSnr);
    }

    /**
     * RSRQ uses setChecked, so its range rule lies in RsrqMetric; CQI and RSRP are stored with
     * setSingle and no range check here.
     */
    public void updateLte(Integer lteAsu, Integer lteCqi, Integer lteRssnr, Integer lteRsrq, Integer lteRsrp){
        lteStrength.setAsu(lteAsu);
        this.lteCqi.setSingle(lteCqi);
        updateLteRssnr(lteRssnr);
        this.lteRsrq.setChecked(lteRsrq);
        this.lteRsrp.setSingle(lteRsrp);
    }

    public Metric<Integer, Double> getCdmaEcIo() {
        return cdmaEcIo;
    }

    public void updateEvdoRssi(Integer evdoRssi) {
        storeRssi(evdoRssi, this.evdoRssi);
    }

    public RawMetric<Integer> getEvdoRssi() {
        return evdoRssi;
    }

    public void updateCdmaEcIo(Integer cdmaEcIo) {
        // Valid range is -160 to 0; the raw value is in tenths of a dB, so -75 is kept as raw -75
        // with a converted value of -7.5.
        if (cdmaEcIo == null || cdmaEcIo > 0 || cdmaEcIo < -160) {
            this.cdmaEcIo.setInvalid(cdmaEcIo);
        } else {
            this.cdmaEcIo.setRawValue(cdmaEcIo, cdmaEcIo/10.0);
        }
    }

    public RawMetric<Integer> getEvdoEcIo() {
        return evdoEcIo;
    }

    public void updateEvdoEcIo(Integer evdoEcIo) {
        // Only values of -2 or lower count as valid; -1, 0 and any positive value are invalid, and
        // there is no lower bound.
        if (evdoEcIo == null || evdoEcIo >= -1) {
            this.evdoEcIo.setInvalid(evdoEcIo);
        } else {
            this.evdoEcIo.setSingle(evdoEcIo);
        }
    }

    public RawMetric<Integer> getEvdoSnr() {
        return evdoSnr;
    }

    public void updateEvdoSnr(Integer evdoSnr) {
        // Valid range is 0 to 8 inclusive.
        if (evdoSnr == null || evdoSnr > 8 || evdoSnr < 0) {
            this.evdoSnr.setInvalid(evdoSnr);
        } else {
            this.evdoSnr.setSingle(evdoSnr);
        }
    }

    public Metric<Integer, Integer> getGsmStrength() {
        return gsmStrength;
    }

    public void updateLteRssnr(Integer lteRssnr) {
        // Valid range is -100 to 300 inclusive.
        if (lteRssnr == null || lteRssnr < -100 || lteRssnr > 300) {
            this.lteRssnr.setInvalid(lteRssnr);
        } else {
            this.lteRssnr.setSingle(lteRssnr);
        }
    }

    public Metric<Integer, Double> getGsmBitErrorRate() {
        return gsmBitErrorRate;
    }

    public RawMetric<Boolean> isGsm() {
        return gsmFlag;
    }

    public Metric<Integer, Integer> getLteStrength() {
        return lteStrength;
    }

    public RawMetric<Integer> getLteRssnr() {
        return lteRssnr;
    }

    public RawMetric<Integer> getLteRsrp() {
        return lteRsrp;
    }

    public Metric<Integer, Double> getLteRsrq() {
        return lteRsrq;
    }

    public RawMetric<Integer> getLteCqi() {
        return lteCqi;
    }

    public RawMetric<Integer> getStrength() {
        return strength;
    }

    /**
     * Picks the strength metric that is relevant for the current network.
     */
    public Metric<Integer, Integer> pickBest(){
        // An overall strength reading, when present, wins over the technology-specific ones.
        if (!strength.isEmpty()) return strength;
        // On GSM-family networks LTE RSRP is preferred when set, else GSM strength; a missing flag
        // falls through to the CDMA/EVDO branch.
        if (!gsmFlag.isEmpty() && gsmFlag.getValue()){
            if (!lteRsrp.isEmpty()){
                return lteRsrp;
            }
            return gsmStrength;
        } else {
            // Returns EVDO when CDMA is empty even if EVDO is empty too, so the result is never
            // null.
            if (cdmaRssi.isEmpty()){
                return evdoRssi;
            }

            if (evdoRssi.isEmpty()){
                return cdmaRssi;
            }

            // With both set, the lower value wins and a tie gives EVDO: CDMA -90 against EVDO -80
            // returns CDMA.
            return cdmaRssi.getValue() < evdoRssi.getValue() ? cdmaRssi : evdoRssi;
        }
    }

    @Override
    public String toString() {
        // Lists every metric in a fixed order, with no separator added here.
        String res = "";

        res += cdmaRssi;
        res += cdmaEcIo;
        res += evdoRssi;
        res += evdoEcIo;
        res += evdoSnr;
        res += gsmStrength;
        res += gsmBitErrorRate;
        res += gsmFlag;
        res += lteStrength;
        res += lteRsrp;
        res += lteRsrq;
        res += lteRssnr;
        res += lteCqi;
        res += strength;

        return res;
    }
}
