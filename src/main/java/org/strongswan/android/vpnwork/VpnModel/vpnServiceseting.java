/*
 * Holds one VPN server entry: a gateway address, connection settings kept as text, certificate
 * aliases, an integer id and four region fields. SAXXmlContentHandler fills instances field by
 * field through the no-argument constructor and setters while parsing. VpnService joins the four
 * region fields with colons to pick the entry whose gateway it returns.
 */
package org.strongswan.android.vpnwork.VpnModel;

import org.strongswan.android.data.VpnType;

public class vpnServiceseting {
    /**
     * Read from the first attribute of the service element; the region lookup never compares it.
     */
    private int id;
    /**
     * Gateway address, filled from the geteway element and returned by VpnService as the lookup
     * result.
     */
    private String Getway;
    private String Name;
    private VpnType VpnType;
    private String UserCertificateAlias;
    private String CertificateAlias;
    /**
     * MTU, Port and SplitTunneling hold the raw element text, unparsed and untrimmed, so any
     * number conversion is up to the reader.
     */
    private String MTU;
    private String Port;
    private String SplitTunneling;
    /**
     * The four region fields form the lookup key, joined as province:city:school:village. A null
     * field appears there as the text null, which lets an entry that covers only the upper levels
     * match a shorter area code.
     */
    private String province;
    private String city;
    private String school;
    private String village;

    /**
     * The parser starts from this empty entry; fields whose elements never appear stay null, and
     * id stays 0.
     */
    public vpnServiceseting(){}

    /**
     * Takes every field in declaration order and stores each argument as given, without checks.
     */
    public vpnServiceseting(int id,String getway,String name,VpnType vpnType,String userCertificateAlias,String certificateAlias,String mTU,String port,
                       String splitTunneling,String province,String city,String school,String village){
        this.id=id;
        this.Getway=getway;
        this.Name=name;
        this.VpnType=vpnType;
        this.UserCertificateAlias=userCertificateAlias;
        this.CertificateAlias=certificateAlias;
        this.MTU=mTU;
        this.Port=port;
        this.SplitTunneling=splitTunneling;
        this.province=province;
        this.city=city;
        this.school=school;
        this.village=village;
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

    public org.strongswan.android.data.VpnType getVpnType() {
        return VpnType;
    }

    public void setVpnType(org.strongswan.android.data.VpnType vpnType) {
        VpnType = vpnType;
    }

    public String getUserCertificateAlias() {
        return UserCertificateAlias;
    }

    public void setUserCertificateAlias(String userCertificateAlias) {
        UserCertificateAlias = userCertificateAlias;
    }

    public String getCertificateAlias() {
        return CertificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        CertificateAlias = certificateAlias;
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

    public void setSplitTunneling(String splitTunneling) {
        SplitTunneling = splitTunneling;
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
        // Text fields are quoted, so an empty name prints Name='' while a null one prints
        // Name='null'.
        return "vpnServiceseting{" +
                "id=" + id +
                ", Getway='" + Getway + '\'' +
                ", Name='" + Name + '\'' +
                ", VpnType=" + VpnType +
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
