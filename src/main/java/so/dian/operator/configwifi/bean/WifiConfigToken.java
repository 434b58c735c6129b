package so.dian.operator.configwifi.bean;

/**
 * Reply of 1.0/shop/getToken: the server's configuration token and the Tuya account (uid, pw).
 */
public class WifiConfigToken {
    private String token;
    private String uid;
    private String pw;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }
}
