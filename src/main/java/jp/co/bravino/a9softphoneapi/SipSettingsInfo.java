/*
 * A mutable holder for SIP account and transport settings: user ID, password, server address and
 * port, TCP or UDP, a codec type number and a DTMF type number. Getters and setters copy fields
 * with no validation. Unset fields keep Java defaults of null, 0 and false, so a new instance
 * selects UDP with codec and DTMF types 0.
 */
package jp.co.bravino.a9softphoneapi;

public class SipSettingsInfo {
    private String username;//USER ID = MANAGEMENTID;
    private String password;
    private String servAddr;//SERVER ADDRESS
    private int servPort;//SERVERPORT
    private boolean useTransportTCP;//falseはUDP，trueはTCPを選択
    private int codecType;//AMRWB",＠"AMR" PCMA&PCMUの場合０
    private int dtmfType;//DTMF rtp AVP rtp AVP == 0;　RFC2833 == 1;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password setter is named setPass while its getter is getPassword, so callers must use
     * this name.
     */
    public void setPass(String password) {
        this.password = password;
    }

    public String getServAddr() {
        return servAddr;
    }

    public void setServAddr(String servAddr) {
        this.servAddr = servAddr;
    }

    public int getServPort() {
        return servPort;
    }

    public void setServPort(int servPort) {
        this.servPort = servPort;
    }

    public boolean getUseTransportTCP() {
        return useTransportTCP;
    }

    public void setUseTransportTCP(boolean useTransportTCP) {
        this.useTransportTCP = useTransportTCP;
    }

    public int getCodecType() {
        return codecType;
    }

    public void setCodecType(int codecType) {
        this.codecType = codecType;
    }

    public int getDtmfType() {
        return dtmfType;
    }

    public void setDtmfType(int dtmfType) {
        this.dtmfType = dtmfType;
    }
}
