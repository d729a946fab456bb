/*
 * Exposes measurement control over a ServiceBinder and builds a Measurement from the newest
 * Snapshot in the RfCore session. Binding, starting, stopping and unbinding each forward to a
 * single binder call, while getLastMeasurement reads only session state.
 */
package pl.rendator.sdk.manager;

import java.util.Date;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.RfCore.SessionState;
import pl.rendator.rfcore.service.ServiceBinder;
import pl.rendator.rfcore.snapshot.Snapshot;
import pl.rendator.sdk.IMeasurementManager;
import pl.rendator.sdk.Measurement;

public class MeasurementManager implements IMeasurementManager {

    private ServiceBinder serviceBinder;

	public MeasurementManager(ServiceBinder binder) {
		serviceBinder = binder;
	}

	/**
	 * A null timestamp becomes the epoch, new Date(0), instead of throwing when it is unboxed.
	 */
	private Date     toDate   (Long value)       { return new Date (value       ==    null ? 0L : value.longValue());  }

	@Override
	public void bindService() {
		serviceBinder.bind();
	}

	@Override
	public Measurement getLastMeasurement() {

		Measurement result = new Measurement();
		SessionState state = RfCore.getInstance().getState();

		// Before the context is initialized, and also when no snapshot exists, the caller gets an
		// empty Measurement with unset fields rather than null.
		if(!state.isContextInitialized()) {
			return result;
		}

		Snapshot snapshot = state.getComponents().get(Snapshot.class).getValue();

		if(snapshot == null) {
			return result;
		}

		result.setDate(toDate(snapshot.getTimestamp()));
        result.setPosDate(toDate(snapshot.getLocation().getFixTime().getValue()));
		result.setPosAccuracy(snapshot.getLocation().getAccuracy().getValue());
		result.setPosLatitude(snapshot.getLocation().getLatitude().getValue());
		result.setPosLongitude(snapshot.getLocation().getLongitude().getValue());
        result.setIsRoaming(snapshot.getNetwork().isRoaming().getValue());
        // Network type, operator and strength come from describeValue, while the other fields copy
        // getValue directly.
        result.setNetType(snapshot.getNetwork().getNetworkType().describeValue());
		result.setOperator(snapshot.getNetwork().getOperator().describeValue());
        result.setStrength(snapshot.getSignal().getStrength().describeValue());

        return result;
	}

	@Override
	public void start() {
		serviceBinder.enable();
	}

	@Override
	public void stop() {
		serviceBinder.shutdown();
	}

	@Override
	public void unbindService() {
		serviceBinder.unbind();
	}
}
