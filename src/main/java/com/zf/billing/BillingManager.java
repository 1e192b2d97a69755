package com.zf.billing;

/**
 * The game's billing service. ZView creates none, so nothing is bought.
 */
public class BillingManager {
}
