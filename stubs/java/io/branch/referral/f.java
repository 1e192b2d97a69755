// Stand-in for the Branch deep-link and referral service's client (io.branch.referral), which
// can't be had here: an error the service reports. Written from BranchHelper's calls.
package io.branch.referral;

public class f {
	private final String message;

	public f(String message) {
		this.message = message;
	}

	/** The error's message. */
	public String a() {
		return message;
	}
}
