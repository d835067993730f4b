/*
 * Record for one restore point: its version key, creation time, captured system binary info and
 * VERSAOSKWDD value. RestorePointMgr serializes it to JSON and matches it by version.
 */
package br.com.meldaria.skw.environment.restorepoint;

import br.com.meldaria.skw.environment.SystemBinaryInfo;

import java.util.Date;

public class RestorePointInfo {
	private String version;
	private Date creationDate;
	private SystemBinaryInfo binInfo;
	private String skwDDParamValue;
	
	/**
	 * The creation date is the moment of construction, which the newest-first ordering relies on.
	 */
	public RestorePointInfo(String version) {
		this.version = version;
		this.creationDate = new Date();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public SystemBinaryInfo getSystemBinaryInfo() {
		return binInfo;
	}
	
	public void setSystemBinaryInfo(SystemBinaryInfo binInfo) {
		this.binInfo = binInfo;
	}

	/**
	 * getBinInfo/setBinInfo read and write the same field as
	 * getSystemBinaryInfo/setSystemBinaryInfo.
	 */
	public SystemBinaryInfo getBinInfo() {
		return binInfo;
	}

	public void setBinInfo(SystemBinaryInfo binInfo) {
		this.binInfo = binInfo;
	}

	public String getSkwDDParamValue() {
		return skwDDParamValue;
	}

	public void setSkwDDParamValue(String skwDDParamValue) {
		this.skwDDParamValue = skwDDParamValue;
	}

}
