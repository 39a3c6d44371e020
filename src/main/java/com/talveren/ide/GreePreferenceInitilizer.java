/*
 * Registers as an Eclipse preference initializer but sets no default preferences.
 */
package com.talveren.ide;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class GreePreferenceInitilizer extends AbstractPreferenceInitializer{

	@Override
	public void initializeDefaultPreferences() {
	}

}
