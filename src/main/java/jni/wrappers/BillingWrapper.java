/*
 * Wraps one BillingManager for the engine; it is set once at construction.
 */
package jni.wrappers;

import com.zf.billing.BillingManager;

/**
 * The engine's face of the BillingManager.
 */
public class BillingWrapper {
	protected BillingManager billing;

	public BillingWrapper(BillingManager billing) {
		this.billing = billing;
	}
}
