/*
 * Holds the settings for one VPN service entry as plain fields with getters and setters.
 * SAXXmlContentHandler builds each instance through the no-argument constructor and fills it from
 * element text. It sets id and the string fields but never the VpnType. Values such as MTU and
 * Port stay as unparsed strings, so callers must convert and validate them.
 */
package com.seltevo.wenat.vpnservice;

import org.strongswan.android.data.VpnType;

public class vpnServiceseting {
	/**
	 * Set from the first attribute of a <service> element through Integer.parseInt, so a
	 * non-numeric attribute fails the parse before this object is stored.
	 */
	private int id;
	/**
	 * Filled from the XML element spelled "geteway", not "gateway".
	 */
	private String Getway;
	private String Name;
	/**
	 * Only the all-arguments constructor and setVpnType assign this; entries built by the SAX
	 * handler leave it null.
	 */
	private VpnType mVpnType;
	private String UserCertificateAlias;
	private String  CertificateAlias;
	/**
	 * Kept as text exactly as it appears in the XML, with no range or number check.
	 */
	private String MTU;
	private String Port;
	private String SplitTunneling;
	private String  province;
    private String city;
    private String school;
    private String village;

	public vpnServiceseting() {
	}

	/**
	 * Assigns every field in one call, including the VpnType that the XML path never supplies.
	 */
	public vpnServiceseting(int id, String getway, String name, VpnType vpnType ,
							String user_Certificate_Alias,String certificate_Alias,String mtu,String port,String split_Tunneling,String province,String city,String school,String village) {
		this.id=id;
		Getway = getway;
		Name = name;
		mVpnType=vpnType;
		UserCertificateAlias =user_Certificate_Alias;
		 CertificateAlias =certificate_Alias;
		MTU = mtu;
		Port = port;
		SplitTunneling=split_Tunneling;
		this.province = province;
		this.city = city;
		this.school = school;
		this.village = village;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGetway() {
		return Getway;
	}

	public void setGetway(String getway) {
		Getway = getway;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public VpnType getVpnType() {
		return mVpnType;
	}

	public void setVpnType(VpnType vpnType) {
		mVpnType = vpnType;
	}

	public String getUserCertificateAlias() {
		return UserCertificateAlias;
	}

	public void setUserCertificateAlias(String User_Certificate_Alias) {
		UserCertificateAlias = User_Certificate_Alias;
	}

	public String getCertificateAlias() {
		return CertificateAlias;
	}

	public void setCertificateAlias(String certificate_Alias) {
		CertificateAlias = certificate_Alias;
	}

	public String getMTU() {
		return MTU;
	}

	public void setMTU(String MTU) {
		this.MTU = MTU;
	}

	public String getPort() {
		return Port;
	}

	public void setPort(String port) {
		Port = port;
	}

	public String getSplitTunneling() {
		return SplitTunneling;
	}

	public void setSplitTunneling(String split_Tunneling) {
		SplitTunneling = split_Tunneling;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getVillage() {
		return village;
	}

	public void setVillage(String village) {
		this.village = village;
	}

	@Override
	public String toString() {
		// Prints each field by name, and unset fields appear as null.
		return "vpnServiceseting{" +
				"id=" + id +
				", Getway='" + Getway + '\'' +
				", Name='" + Name + '\'' +
				", VpnType=" + mVpnType +
				", UserCertificateAlias='" + UserCertificateAlias + '\'' +
				", CertificateAlias='" + CertificateAlias + '\'' +
				", MTU='" + MTU + '\'' +
				", Port='" + Port + '\'' +
				", SplitTunneling='" + SplitTunneling + '\'' +
				", province='" + province + '\'' +
				", city='" + city + '\'' +
				", school='" + school + '\'' +
				", village='" + village + '\'' +
				'}';
	}
}
