/*
 * Holds the latest sampled state of the serving cell as named metrics, split into a GSM-style
 * group and a CDMA group, plus a JSON array with one object per sampled cell. Samplers get each
 * metric through its getter and write into it. The metric objects are created once here and never
 * replaced, while the cells array is swapped as a whole by setCells.
 */
package pl.rendator.rfcore.cell;

import org.json.JSONArray;
import org.json.JSONException;

import pl.rendator.rfcore.signal.Metric;
import pl.rendator.rfcore.signal.RawMetric;

public class CellData {
    public final static String TAG = CellData.class.getSimpleName();

    /**
     * The samplers always set this and cdma to opposite values in the same step.
     */
    private RawMetric<Boolean> gsm = new RawMetric<>("Is GSM", null);

    /**
     * Has two type parameters because recordCellId stores both the raw identity and its masked
     * form.
     */
    private Metric<Integer, Integer> cidCi = new Metric<>("CID/CI", null);
    private Metric<Integer, Integer> lacTac = new Metric<>("LAC/TAC", null);

    private RawMetric<Integer> pci = new RawMetric<>("PCI", null);
    private RawMetric<Integer> arfcn = new RawMetric<>("ARFCN/EARFCN", null);
    private RawMetric<Integer> bsic = new RawMetric<>("BSIC", null);
    private RawMetric<Integer> psc = new RawMetric<>("PSC", null);
    private RawMetric<Integer> bandwidth = new RawMetric<>("Bandwidth", "kHz");

    private RawMetric<Boolean> cdma =  new RawMetric<>("Is CDMA", null);
    private RawMetric<Integer> baseStationId = new RawMetric<>("Base Station Id", null);
    private RawMetric<Integer> networkId = new RawMetric<>("Network Id", null);
    private RawMetric<Integer> systemId = new RawMetric<>("System Id", null);

    /**
     * Starts empty and is replaced by setCells, never appended to.
     */
    private JSONArray cells = new JSONArray();

    /**
     * Instances come only from create().
     */
    private CellData() {
    }

    public static CellData create() {
        return new CellData();
    }

    public RawMetric<Boolean> getGsm() {
        return gsm;
    }

    /**
     * Stores the given array itself, so later changes made to it by the caller show here.
     */
    public void setCells(JSONArray cells) {
        this.cells = cells;
    }

    public Metric<Integer, Integer> getCidCi() {
        return cidCi;
    }

    public Metric<Integer, Integer> getLacTac() {
        return lacTac;
    }

    public RawMetric<Integer> getPci() {
        return pci;
    }

    public RawMetric<Integer> getArfcn() {
        return arfcn;
    }

    public RawMetric<Integer> getBsic() {
        return bsic;
    }

    public RawMetric<Integer> getPsc() {
        return psc;
    }

    public RawMetric<Integer> getBandwidth() {
        return bandwidth;
    }

    public RawMetric<Boolean> getCdma() {
        return cdma;
    }

    public RawMetric<Integer> getBaseStationId() {
        return baseStationId;
    }

    public RawMetric<Integer> getNetworkId() {
        return networkId;
    }

    public RawMetric<Integer> getSystemId() {
        return systemId;
    }

    public JSONArray getCells() {
        return cells;
    }

    /**
     * Prints the GSM group, then the CDMA group, then the cells indented by four spaces. If the
     * JSON cannot be rendered, the text ends after the Cells heading.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(gsm);
        builder.append(cidCi);
        builder.append(lacTac);
        builder.append(pci);

        builder.append(psc);
        builder.append(arfcn);
        builder.append(bsic);
        builder.append(bandwidth);
        builder.append("\n");

        builder.append(cdma);
        builder.append(baseStationId);
        builder.append(networkId);
        builder.append(systemId);
        builder.append("\n");
        builder.append("Cells\n");
        try {
            builder.append(cells.toString(4));
        } catch (JSONException ex) {
        }
        return builder.toString();
    }
}
