/*
 * Describes one organisation: its number, its province, city and county numbers, a type, full and
 * short names, address, contact person and phone, each settable with no checks.
 */
package com.quaroren.zima.data.entity;

public class Company {

	/**
	 * No constructor is declared, so the implicit no-argument one leaves every field null until
	 * its setter runs.
	 */
	private String companyno;

	private String provinceno; //省份编号

	private String cityno; //城市编号

	private String countyno; //区县编号

	/**
	 * A boxed Short, so it can be null, and unboxing it into a short in that state throws
	 * NullPointerException.
	 */
	private Short type; //单位类型

	private String companyname; //名称

	private String companyshortname; //单位简称

	private String address; //地址

	private String contacts; //联系人

	private String phone; //联系电话

	public String getAddress() {
		return address;
	}
	public String getCityno() {
		return cityno;
	}
	public String getCompanyname() {
		return companyname;
	}
	public String getCompanyno() {
		return companyno;
	}
	public String getCompanyshortname() {
		return companyshortname;
	}
	public String getContacts() {
		return contacts;
	}
	public String getCountyno() {
		return countyno;
	}
	public String getPhone() {
		return phone;
	}
	public String getProvinceno() {
		return provinceno;
	}
	public Short getType() {
		return type;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCityno(String cityno) {
		this.cityno = cityno;
	}
	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}
	public void setCompanyno(String companyno) {
		this.companyno = companyno;
	}
	public void setCompanyshortname(String companyshortname) {
		this.companyshortname = companyshortname;
	}
	public void setContacts(String contacts) {
		this.contacts = contacts;
	}
	public void setCountyno(String countyno) {
		this.countyno = countyno;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setProvinceno(String provinceno) {
		this.provinceno = provinceno;
	}
	public void setType(Short type) {
		this.type = type;
	}

	/**
	 * Prints all ten fields in declaration order with the strings quoted; type is printed unquoted
	 * and shows null when it was never set.
	 */
	@Override
	public String toString() {
		return "Company{" +
				"companyno='" + companyno + '\'' +
				", provinceno='" + provinceno + '\'' +
				", cityno='" + cityno + '\'' +
				", countyno='" + countyno + '\'' +
				", type=" + type +
				", companyname='" + companyname + '\'' +
				", companyshortname='" + companyshortname + '\'' +
				", address='" + address + '\'' +
				", contacts='" + contacts + '\'' +
				", phone='" + phone + '\'' +
				'}';
	}
}
