/*
 * Routes every save through the test's state: finished tests are saved normally, and all others go
 * to replaceTest. Because save(ParseRecordBase) and setValue both cast to T, calls made through
 * the ParseExporter type also reach this check.
 */
package pl.rendator.rfcore.database;

import pl.rendator.rfcore.parse.ParseRecordBase;
import pl.rendator.rfcore.parse.check.BaseParseTest;
import pl.rendator.rfcore.parse.check.TestState;

public class ParseTestExporter <T extends BaseParseTest> extends ParseExporter {

	public ParseTestExporter(Class type, String objectId) {
		super(type, objectId);
	}

	public void save(T test) {
		if(test.getTestState() == TestState.FINISHED) {
			super.save(test);
		} else {
			// don't insert test, just update existing
			replaceTest(test);
		}
	}

	@Override
	public void save(ParseRecordBase record) {
		save((T) record);
	}

	@Override
	public void setValue(Object value) {
		save((T) value);
	}
	
	protected void replaceTest(T test) {
		BaseParseTest oldTest = (BaseParseTest) getValue();
		// Same instance already held: nothing is stored or cleared.
		if(oldTest == test) {
			return;
		}
		super.save(test);
		if(oldTest != null) {
			oldTest.clearTarget();
		}
	}

}
