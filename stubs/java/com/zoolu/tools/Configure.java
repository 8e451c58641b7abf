/*
 * Stands in for the Configure class of the com.zoolu SIP stack (MjSIP), which no registry serves.
 * Only the member the app uses.
 */
package com.zoolu.tools;

public class Configure {

	/** The value that marks a setting as unset in a configuration file. */
	public static final String NONE = "NONE";
}
