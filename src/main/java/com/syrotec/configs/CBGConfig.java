/*
 * Holds an instance ID and a service key as settable fields; getInstanceID returns "unknown" while
 * no ID has been set.
 */
package com.syrotec.configs;

/**
 * CBG Configuration
 *
 */
public class CBGConfig {

	private String instanceID;
	private String pagerdutyServiceKey;

	public String getInstanceID() { 
		if (instanceID == null) {
			return "unknown";
		}
		return instanceID; 
	}
	public void setInstanceID(String instanceID) { this.instanceID = instanceID;}
	
	public String getPagerdutyServiceKey() {return pagerdutyServiceKey; }
	public void setPagerdutyServiceKey(String key) { this.pagerdutyServiceKey = key; }
}
