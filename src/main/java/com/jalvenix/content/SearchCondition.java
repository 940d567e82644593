/*
 * Holds search criteria as mutable fields: a keyword, property-style filters (price and area
 * bounds, floor, orientation, location, phone) and a sales-opportunity filter of owners, money and
 * date ranges, company, region, source and phase. Every instance string field starts as the empty
 * string, and each setter stores its argument unchanged, so a reader gets back exactly what was
 * set. The only logic is setSortLabel, which turns one of the label constants into a sortType and
 * sortDirection pair. Calling setSortType or setSortDirection after it overrides the pair the
 * label produced, so the order of calls decides the final sort.
 */
package com.jalvenix.content;

import java.util.ArrayList;

public class SearchCondition
{
	/**
	 * These twelve constants are the only labels setSortLabel recognises. They come in pairs that
	 * share one sortType from "1" to "6", with the ASC, EARLIEST or first member of each pair
	 * mapping to direction "1" and the other to "-1".
	 */
	public static final String SORT_EXPECTED_TIME_ASC = "预计成交时间从前到后";
	public static final String SORT_EXPECTED_TIME_DESC = "预计成交时间从后到前";
	public static final String SORT_EXPECTED_AMOUNT_ASC = "预计成交金额从小到大";
	public static final String SORT_EXPECTED_AMOUNT_DESC = "预计成交金额从大到小";
	public static final String SORT_PROBABILITY_ASC = "成交可能性从小到大";
	public static final String SORT_PROBABILITY_DESC = "成交可能性从大到小";
	public static final String SORT_CREATED_EARLIEST = "最早创建的销售机会";
	public static final String SORT_CREATED_LATEST = "最新创建的销售机会";
	public static final String SORT_CLOSE_TIME_ASC = "成交时间从前到后";
	public static final String SORT_CLOSE_TIME_DESC = "成交时间从后到前";
	public static final String SORT_CLOSE_AMOUNT_ASC = "成交金额从小到大";
	public static final String SORT_CLOSE_AMOUNT_DESC = "成交金额从大到小";
	
	/**
	 * Defaulting to "" rather than null lets callers test for "no filter" with equals("") on a
	 * fresh instance. A setter given null still stores null.
	 */
	private String keyword = "";

	private String category = "";
	private String region = "";
	private String status = "";
	private String brand = "";
	private String industry = "";
	private String priceMin = "";
	private String priceMax = "";
	private String areaMin = "";
	private String areaMax = "";
	private String ownerId = "";
	private String city = "";
	private String district = "";
	private String floor = "";
	private String orientation = "";
	private String street = "";
	private String phone = "";
	/**
	 * sortType and sortDirection are either set directly or derived by setSortLabel. Nothing here
	 * checks that they agree with sortLabel.
	 */
	private String sortType = "";
	private String sortDirection = "";
	/**
	 * Both list fields are handed out by reference from their getters, so a caller's add or remove
	 * changes this condition in place.
	 */
	private ArrayList<String> choices = new ArrayList<String>();
	/**
	 * Keeps the exact text passed to setSortLabel, even when that text matched no constant.
	 */
	private String sortLabel = "";
	/**
	 * The sales-opportunity filter: owners, money and date ranges, company, area, source and phase.
	 */
	private ArrayList<String> ownerIds = new ArrayList<String>();
	/**
	 * Range bounds are stored as raw strings. Nothing checks that they parse or that a start lies
	 * before its end.
	 */
	private String expectMoneyStart = "";
	private String expectMoneyEnd = "";
	private String expectTimeStart = "";
	private String expectTimeEnd = "";
	private String actualMoneyStart = "";
	private String actualMoneyEnd = "";
	private String actualTimeStart = "";
	private String actualTimeEnd = "";
	private String createTimeStart = "";
	private String createTimeEnd = "";
	private String companyId = "";
	private String companyName = "";
	private String country = "";
	private String province = "";
	private String source = "";
	private String phase = "";
	
	public void setDistrict(String district) {
		this.district = district;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Stores the caller's list itself, so later edits to that list show through getChoices.
	 */
	public void setChoices(ArrayList<String> choices) {
		this.choices = choices;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setAreaMax(String areaMax) {
		this.areaMax = areaMax;
	}

	public void setAreaMin(String areaMin) {
		this.areaMin = areaMin;
	}

	public void setPriceMax(String priceMax) {
		this.priceMax = priceMax;
	}

	public void setPriceMin(String priceMin) {
		this.priceMin = priceMin;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	/**
	 * Records the label first, then sets the matching pair. For example, SORT_PROBABILITY_DESC
	 * gives sortType "3" and direction "-1". A label that matches no constant leaves sortType and
	 * sortDirection as they were. A null label throws a NullPointerException at the first equals
	 * call, after sortLabel has already been set to null.
	 */
	public void setSortLabel(String sortLabel) {
		this.sortLabel = sortLabel;
		// Matching is exact string equality, tested in order, and the first match wins. Trailing
		// spaces or other variants fall through to the no-match case.
		if (sortLabel.equals(SORT_EXPECTED_TIME_ASC))
		{
			setSortType("1");
			setSortDirection("1");
		}
		else if (sortLabel.equals(SORT_EXPECTED_TIME_DESC))
		{
			setSortType("1");
			setSortDirection("-1");
		}
		else if (sortLabel.equals(SORT_EXPECTED_AMOUNT_ASC))
		{
			setSortType("2");
			setSortDirection("1");
		}
		else if (sortLabel.equals(SORT_EXPECTED_AMOUNT_DESC))
		{
			setSortType("2");
			setSortDirection("-1");
		}
		else if (sortLabel.equals(SORT_PROBABILITY_ASC))
		{
			setSortType("3");
			setSortDirection("1");
		}
		else if (sortLabel.equals(SORT_PROBABILITY_DESC))
		{
			setSortType("3");
			setSortDirection("-1");
		}
		else if (sortLabel.equals(SORT_CREATED_EARLIEST))
		{
			// Earliest-created is treated as the ascending direction "1" of sort type "4", and
			// latest-created as "-1".
			setSortType("4");
			setSortDirection("1");
		}
		else if (sortLabel.equals(SORT_CREATED_LATEST))
		{
			setSortType("4");
			setSortDirection("-1");
		}
		else if (sortLabel.equals(SORT_CLOSE_TIME_ASC))
		{
			setSortType("5");
			setSortDirection("1");
		}
		else if (sortLabel.equals(SORT_CLOSE_TIME_DESC))
		{
			setSortType("5");
			setSortDirection("-1");
		}
		else if (sortLabel.equals(SORT_CLOSE_AMOUNT_ASC))
		{
			setSortType("6");
			setSortDirection("1");
		}
		else if (sortLabel.equals(SORT_CLOSE_AMOUNT_DESC))
		{
			setSortType("6");
			setSortDirection("-1");
		}
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public String getPhone() {
		return phone;
	}

	public String getOrientation() {
		return orientation;
	}

	public String getIndustry() {
		return industry;
	}

	public String getBrand() {
		return brand;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStatus() {
		return status;
	}

	public String getRegion() {
		return region;
	}

	public String getCategory() {
		return category;
	}

	public String getKeyword() {
		return keyword;
	}

	/**
	 * Returns the stored list, not a copy.
	 */
	public ArrayList<String> getChoices() {
		return choices;
	}

	public String getStreet() {
		return street;
	}

	public String getAreaMax() {
		return areaMax;
	}

	public String getAreaMin() {
		return areaMin;
	}

	public String getPriceMax() {
		return priceMax;
	}

	public String getPriceMin() {
		return priceMin;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getFloor() {
		return floor;
	}

	public String getSortType() {
		return sortType;
	}

	public String getSortLabel() {
		return sortLabel;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * There is no setter for ownerIds, so owners are added by modifying the list this returns. It
	 * is never null unless reflection or a subclass replaces it.
	 */
	public ArrayList<String> getOwnerIds() {
		return ownerIds;
	}

	public String getExpectMoneyStart() {
		return expectMoneyStart;
	}

	public void setExpectMoneyStart(String expectMoneyStart) {
		this.expectMoneyStart = expectMoneyStart;
	}

	public String getExpectMoneyEnd() {
		return expectMoneyEnd;
	}

	public void setExpectMoneyEnd(String expectMoneyEnd) {
		this.expectMoneyEnd = expectMoneyEnd;
	}

	public String getExpectTimeStart() {
		return expectTimeStart;
	}

	public void setExpectTimeStart(String expectTimeStart) {
		this.expectTimeStart = expectTimeStart;
	}

	public String getExpectTimeEnd() {
		return expectTimeEnd;
	}

	public void setExpectTimeEnd(String expectTimeEnd) {
		this.expectTimeEnd = expectTimeEnd;
	}

	public String getActualMoneyStart() {
		return actualMoneyStart;
	}

	public void setActualMoneyStart(String actualMoneyStart) {
		this.actualMoneyStart = actualMoneyStart;
	}

	public String getActualMoneyEnd() {
		return actualMoneyEnd;
	}

	public void setActualMoneyEnd(String actualMoneyEnd) {
		this.actualMoneyEnd = actualMoneyEnd;
	}

	public String getActualTimeStart() {
		return actualTimeStart;
	}

	public void setActualTimeStart(String actualTimeStart) {
		this.actualTimeStart = actualTimeStart;
	}

	public String getActualTimeEnd() {
		return actualTimeEnd;
	}

	public void setActualTimeEnd(String actualTimeEnd) {
		this.actualTimeEnd = actualTimeEnd;
	}

	public String getCreateTimeStart() {
		return createTimeStart;
	}

	public void setCreateTimeStart(String createTimeStart) {
		this.createTimeStart = createTimeStart;
	}

	public String getCreateTimeEnd() {
		return createTimeEnd;
	}

	public void setCreateTimeEnd(String createTimeEnd) {
		this.createTimeEnd = createTimeEnd;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

}
