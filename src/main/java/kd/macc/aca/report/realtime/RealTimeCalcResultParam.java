/*
 * Serializable holder of report filter settings that the realtime transforms read through plain
 * getters and setters. Unset fields keep Java defaults: null for objects, false for the two flags.
 */
package kd.macc.aca.report.realtime;

import java.io.Serializable;
import java.util.List;

public class RealTimeCalcResultParam implements Serializable {
	
	/**
	 * Used as org when reading stored inventory results and as calorg when reading cost records.
	 */
	private Long orgId;
	
	private Long costAccountId;
	
	private Long currencyId;
	
	/**
	 * Null or empty means no period filter in either transform.
	 */
	private List<Long> periodIds;
	
	private List<Long> costCenterIds;
	
	/**
	 * Read only when querying inventory detail, where null skips the filter but an empty list does
	 * not.
	 */
	private List<Long> costObjectIds;
	
	private List<Long> materialIds;
	
	/**
	 * Compared with "C" (keep status C only) and "A" (keep other statuses); any other value leaves
	 * rows unfiltered.
	 */
	private String bizStatus;
	
	/**
	 * Chooses whether detail rows are fetched and kept, or only final rows are returned.
	 */
	private boolean showMatDetail;
	
	private List<String> proBillNumbers;
	
	private boolean mergeSame;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public List<Long> getPeriodIds() {
		return periodIds;
	}

	public void setPeriodIds(List<Long> periodIds) {
		this.periodIds = periodIds;
	}
	
	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public List<String> getProBillNumbers() {
		return proBillNumbers;
	}

	public void setProBillNumbers(List<String> proBillNumbers) {
		this.proBillNumbers = proBillNumbers;
	}

	public String getBizStatus() {
		return bizStatus;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public List<Long> getCostObjectIds() {
		return costObjectIds;
	}

	public void setCostObjectIds(List<Long> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}

	public List<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(List<Long> materialIds) {
		this.materialIds = materialIds;
	}

	public boolean isShowMatDetail() {
		return showMatDetail;
	}

	public void setShowMatDetail(boolean showMatDetail) {
		this.showMatDetail = showMatDetail;
	}

	public boolean isMergeSame() {
		return mergeSame;
	}

	public void setMergeSame(boolean mergeSame) {
		this.mergeSame = mergeSame;
	}
	
	
}
